/*
 * Plain stand-in for the full-screen ad callback of play-services-ads (the library is not served): the callback the
 * app overrides, doing nothing by default. No full-screen ad is ever shown.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
