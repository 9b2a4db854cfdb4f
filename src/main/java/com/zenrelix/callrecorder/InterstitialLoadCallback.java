/*
 * Receives the result of one interstitial load, storing the ad in
 * InterstitialController.interstitialAd or clearing it on failure. It keeps the context and
 * request it was created with, so the full-screen callback attached on success can reuse them to
 * load the next ad.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import shared.lib.debug.config.DebugConfig;

final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    final Context context;
    final AdRequest request;

    InterstitialLoadCallback(Context context, AdRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        if(DebugConfig.logEnabled) Log.d("InterstitialController", "Interstitial ad FAILED to load, error message: " + loadAdError.getMessage());

        // Nothing here retries a failed load.
        InterstitialController.interstitialAd = null;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        InterstitialController.interstitialAd = ad;
        if(DebugConfig.logEnabled) Log.d("InterstitialController", "onAdLoaded");

        //FullScreenContent Callback
        InterstitialController.interstitialAd.setFullScreenContentCallback(new InterstitialFullScreenCallback(this));

    }
}
