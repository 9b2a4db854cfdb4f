/*
 * Reacts to the shown interstitial's full-screen events by updating InterstitialController's
 * static state. After a dismissal it starts the next load with the context and request held by the
 * InterstitialLoadCallback that created it.
 */
package com.zenrelix.callrecorder;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import shared.lib.debug.config.DebugConfig;

class InterstitialFullScreenCallback extends FullScreenContentCallback {
    final InterstitialLoadCallback outer;

    InterstitialFullScreenCallback(InterstitialLoadCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        if(DebugConfig.logEnabled) Log.d("InterstitialController", "The ad was dismissed.");

        InterstitialController.showCalled = false;

        InterstitialController.loadAd(outer.context, outer.request);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError ae) {
        // Called when fullscreen content failed to show.
        if(DebugConfig.logEnabled) Log.d("InterstitialController", "The ad failed to show.");

        InterstitialController.showCalled = false;
    }

    /**
     * Clears the static ad as soon as it is on screen, so it cannot be shown twice. showCalled
     * stays true until dismissal or a show failure.
     */
    @Override
    public void onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.
        InterstitialController.interstitialAd = null;

        if(DebugConfig.logEnabled) Log.d("InterstitialController", "The ad was shown.");

        InterstitialController.showCalled = true;
    }
}
