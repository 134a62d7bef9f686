/*
 * Plain stand-in for the banner view of play-services-ads (the library is not served). It is an empty frame that
 * layouts can hold, taking no room while it holds no ad; no ad ever loads: loadAd reports onAdFailedToLoad to the
 * listener set at that time.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "stand-in: no ad loads");
        if (adListener != null) {
            // This runs before loadAd returns, whereas the SDK reports the load result later, on
            // the main thread.
            adListener.onAdFailedToLoad(new LoadAdError());
        }
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
    }
}
