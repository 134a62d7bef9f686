/*
 * Keeps at most one loaded interstitial ad in a static field shared by every caller. preload fills
 * the field in the background when a load succeeds and clears it when a load fails. showAd takes
 * the ad out of the field before showing it, so each loaded ad is shown once and a later showAd
 * without a new preload reports failure. The caller's AdCallback hears of a missing ad, of the ad
 * appearing and of its dismissal.
 */
package com.prilaNix.calendar_alarm_clock.AlarmClock;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The free version's interstitial ad: preload loads one, showAd shows it once. Without a loaded
 * ad, showAd reports a failure, so the caller goes on to its close timer.
 */
public class InterstitialAdHelper {

    public interface AdCallback {
        void onAdDismissed();
        void onAdFailed();
        void onAdShown();
    }

    /**
     * Null until a load succeeds, after a failed load and after showAd has taken the ad; a newer
     * successful load replaces an ad that was never shown.
     */
    private static InterstitialAd interstitialAd;

    public static void preload(Context context) {
        // The load runs in the background and returns at once, so showAd called before onAdLoaded
        // finds no ad.
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }

    /** The callback may be null when the caller has nothing to do afterwards. */
    public static void showAd(Activity activity, AdCallback callback) {
        // Read into a local so the field can be cleared before the ad is shown, while the
        // callbacks below still work on this ad.
        InterstitialAd ad = interstitialAd;
        if (ad == null) {
            if (callback != null) callback.onAdFailed();
            return;
        }
        // An ad is shown only once.
        interstitialAd = null;
        // Only shown and dismissed are forwarded; onAdFailed is sent only in the no-ad case above.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                if (callback != null) callback.onAdShown();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                if (callback != null) callback.onAdDismissed();
            }
        });
        ad.show(activity);
    }
}
