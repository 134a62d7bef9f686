package com.prilaNix.calendar_alarm_clock.AlarmClock;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the interstitial ad shown after an alarm is dismissed (play-services-ads is not
 * served): no ad is loaded, and showing one always reports a failure, so the caller goes on to
 * its close timer.
 */
public class InterstitialAdHelper {

    public interface AdCallback {
        void onAdDismissed();
        void onAdFailed();
        void onAdShown();
    }

    public static void preload(Context context) {
    }

    public static void showAd(Activity activity, AdCallback callback) {
        callback.onAdFailed();
    }
}
