/*
 * Plain stand-in for the interstitial load callback of play-services-ads (the library is not served): the callbacks
 * the app overrides, doing nothing by default.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
