// Stand-in for Google Mobile Ads (play-services-ads, not served): ad event listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** The older form, still called by files of the older formats API. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
