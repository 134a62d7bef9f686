/*
 * Plain stand-in for the banner ad listener of play-services-ads (the library is not served): the callbacks the
 * app overrides, doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Only these two callbacks exist here; the SDK's AdListener also offers onAdLoaded, onAdClosed
     * and onAdClicked.
     */
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }
}
