// Stand-in for Google Mobile Ads: not the real SDK. No ad is ever served; loads report "no fill".
package com.google.android.gms.ads;

public final class AdSize {
    public AdSize(int width, int height) {
    }
}
