/*
 * Plain stand-in for the load error of play-services-ads (the library is not served): every ad load ends with one.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
