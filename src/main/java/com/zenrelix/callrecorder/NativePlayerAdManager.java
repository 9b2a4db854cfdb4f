/*
 * Holds a single native ad for the player screen. fetchAd, which is skipped for premium users or
 * before the install delay has passed, requests one native ad with muted video. On success,
 * onAdLoaded stores the ad, marks it loaded and sends playerAdLoadedAction through
 * LocalBroadcastManager so listeners can fetch it with getAd. Failures are only logged, with no
 * retry, and release destroys the stored ad and clears the loaded flag.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import shared.lib.debug.config.DebugConfig;

public class NativePlayerAdManager {

    private static NativePlayerAdManager instance;
    private NativeAd playerAd = null;
    private boolean adLoaded = false;

    public static NativePlayerAdManager getInstance() {
        if (instance == null) {
            instance = new NativePlayerAdManager();
        }

        return instance;
    }

    private void onAdLoaded(NativeAd nativeAd) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleNativePlayerAd", "Ad loaded");
        }
        adLoaded = true;
        playerAd = nativeAd;
        broadcastPlayerAdLoaded();
    }

    private void broadcastPlayerAdLoaded() {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleNativePlayerAd", "Sending Broadcast Player Ad Loaded");
        }
        Intent intent = new Intent(AppConstants.playerAdLoadedAction);
        LocalBroadcastManager.getInstance(CallRecorderApp.getAppContext()).sendBroadcast(intent);
    }

    NativeAd getAd() {
        // Returns null until a load has succeeded, and again after release.
        if (adLoaded && playerAd != null) {
            return playerAd;
        } else {
            return null;
        }
    }

    boolean isAdLoaded() {
        return adLoaded;
    }

    void fetchAd(Context context) {
        if (AppPreferences.getInstance().isPremium()) {
            return;
        }
        boolean delayPassed = InterstitialController.isInstallDelayPassed(context);
        if (!delayPassed) {
            return;
        }

        try {
            AdLoader.Builder builder = new AdLoader.Builder(context, "YOUR_PLAYER_AD_UNIT_ID");

            builder.forNativeAd(
                    nativeAd -> onAdLoaded(nativeAd));

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    if (DebugConfig.logEnabled) {
                        Log.d("GoogleNativePlayerAd", "Failed to load ad: " + adError.toString());
                    }
                }
            })
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            // Builder and load errors are logged and sent to CrashReporter rather than thrown to
            // the caller.
            Log.e("GoogleNativePlayerAd", "load native ad err", e);
            CrashReporter.recordException(e);
        }
    }

    void release() {
        // The ad is destroyed as well as dropped, so a reference obtained from getAd must not be
        // used after release.
        adLoaded = false;
        if (playerAd != null) {
            playerAd.destroy();
            playerAd = null;
        }
    }
}
