/*
 * Plain stand-in for the initialization listener of play-services-ads (the library is not served).
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
