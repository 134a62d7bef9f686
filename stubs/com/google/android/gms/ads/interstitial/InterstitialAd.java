/*
 * Plain stand-in for the interstitial ad of play-services-ads (the library is not served). No ad ever loads: load
 * reports onAdFailedToLoad to its callback, so no instance is ever handed out.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        Log.i("Ads", "stand-in: no interstitial loads");
        // This runs inside load, before it returns, whereas the SDK calls back later, once the
        // network load ends.
        loadCallback.onAdFailedToLoad(new LoadAdError());
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract void show(Activity activity);
}
