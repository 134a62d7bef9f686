/*
 * Plain stand-in for the initialization status of play-services-ads (the library is not served): it carries nothing.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
