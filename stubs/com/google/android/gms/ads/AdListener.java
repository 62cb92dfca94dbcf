// Stand-in for Google Mobile Ads: not the real SDK. No ad is ever served; loads report "no fill".
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdOpened() {
    }
}
