/*
 * Plain stand-in for the ad request of play-services-ads (the library is not served): it carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
