// Stand-in for Google Mobile Ads: not the real SDK. No ad is ever served; loads report "no fill".
package com.google.android.gms.ads.nativead;

/** No native ad is ever loaded, so no instance exists. */
public abstract class NativeAd {

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
