/*
 * Keeps a pool of up to three loaded native ads for list placements, filled one request at a time.
 * prefetch starts a chain when none is running. Each success passes through onAdLoaded and addAd,
 * which append the ad, broadcast nativeAdsLoadedAction locally and call ensurePrefetch for the
 * next ad; each failure increases failedLoadCount and also calls ensurePrefetch. The chain ends,
 * clearing fetching, once the pool holds three ads or three loads in a row have failed. Callers
 * read ads by index or in rotation through nextAd, and release destroys them and resets all state.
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

import java.util.ArrayList;
import java.util.List;

public class NativeListAdManager {

    private static NativeListAdManager instance;
    private final List<NativeAdHolder> ads;
    /**
     * Turns true on the first success and stays true until release, so readers can tell an empty
     * pool from a filled one.
     */
    private boolean adLoaded = false;
    /**
     * Counts consecutive failures only, because addAd resets it to zero on every success.
     */
    private int failedLoadCount;
    /**
     * True while a fetch chain is running; prefetch checks it so a second chain is not started.
     */
    private boolean fetching;

    public static NativeListAdManager getInstance() {
        if (instance == null) {
            instance = new NativeListAdManager();
        }

        return instance;
    }

    private NativeListAdManager() {
        ads = new ArrayList<>();
        failedLoadCount = 0;
        fetching = false;
    }

    private synchronized void addAd(Context context, NativeAd ad) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleNativeListAd", "onAdLoaded");
        }
        adLoaded = true;
        failedLoadCount = 0;
        // The size is read before the add, so adIndex is the ad's position in the list; for
        // example, the third ad gets index 2.
        int adNumber = this.ads.size();
        NativeAdHolder adHolder = new NativeAdHolder(ad);
        adHolder.adIndex = adNumber;
        ads.add(adHolder);

        if (DebugConfig.logEnabled) {
            Log.d("GoogleNativeListAd", "AdsLoaded, count: " + (++adNumber));
            Log.d("GoogleNativeListAd", ad != null ? String.valueOf(ad.getHeadline()) : "null");
        }
        broadcastAdsLoaded();
        ensurePrefetch(context);
    }

    private synchronized void ensurePrefetch(Context context) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleNativeListAd", "ensurePrefetchNumber - size: " + ads.size());
        }
        // Example: with two ads and one earlier failure, another fetch starts. After a third
        // consecutive failure, or once three ads are held, the chain stops and fetching is
        // cleared.
        if (ads.size() < 3) {
            if ( failedLoadCount < 3) {
                fetchAd(context);
            } else {
                fetching = false;
            }
        } else {
            fetching = false;
        }
    }

    private void fetchAd(Context context) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleNativeListAd", "fetchAd - requested");
        }
        try {
            AdLoader.Builder builder = new AdLoader.Builder(context, "YOUR_LIST_AD_UNIT_ID");

            builder.forNativeAd(
                    nativeAd -> onAdLoaded(context, nativeAd));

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
                        Log.d("GoogleNativeListAd", "Failed to load ad: " + adError.toString());
                    }
                    // The failure is counted before ensurePrefetch, so three failures in a row end
                    // the chain.
                    failedLoadCount++;
                    ensurePrefetch(context);
                }
            })
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (ExceptionInInitializerError e) {
            fetching = false;
            Log.e("GoogleNativeListAd", "load native ad err1", e);
            CrashReporter.recordException(e);
        } catch (Exception e) {
            fetching = false;
            Log.e("GoogleNativeListAd", "load native ad err2", e);
            CrashReporter.recordException(e);
        }

    }

    private void onAdLoaded(Context context, NativeAd nativeAd) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleNativeListAd", "Ad loaded");
        }
        addAd(context, nativeAd);
    }

    private void broadcastAdsLoaded() {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleNativeListAd", "Sending Broadcast Ads Loaded");
        }
        Intent intent = new Intent(AppConstants.nativeAdsLoadedAction);
        intent.putExtra("ad_status_change", 1);

        LocalBroadcastManager.getInstance(CallRecorderApp.getAppContext()).sendBroadcast(intent);
    }

    NativeAdHolder getAd(int index) {
        try {
            // An out-of-range index also lands in the catch and returns null.
            if (adLoaded == false) {
                return null;
            }
            return ads.get(index);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Rotation cursor for nextAd, reset by release.
     */
    int nextIndex = 0;
    NativeAdHolder nextAd() {
        // Cycles through the pool: with three ads, calls return 0, 1, 2, then nextIndex reaches 3,
        // wraps to 0 and returns ad 0 again. With a single ad, only the first call returns it, and
        // later calls return null while the pool still holds just that one ad.
        if (adLoaded == false || (nextIndex > 0 && ads.size() == 1)) {
            return null;
        }
        if (nextIndex == ads.size()) {
            nextIndex = 0;
        }
        return ads.get(nextIndex++);
    }

    boolean isAdLoaded() {
        return adLoaded;
    }

    void prefetch(Context appContext) {
        // Nothing is fetched for premium users or before the install delay has passed.
        if (AppPreferences.getInstance().isPremium()) {
            return;
        }
        boolean delayPassed = InterstitialController.isInstallDelayPassed(appContext);
        if (!delayPassed) {
            return;
        }

        if (fetching) {
            return;
        }
        // Starting a new chain resets the failure count, so a chain that earlier gave up after
        // three failures does not block this one.
        if (ads.size() < 3) {
            fetching = true;
            failedLoadCount = 0;
            fetchAd(appContext);
        }
    }

    void release() {
        if (this.ads.size() == 0) {
            return;
        }
        // Each ad is destroyed and its reference cleared before the list is emptied.
        for (int i = 0; i < this.ads.size(); i++) {
            if (ads.get(i).nativeAd != null) {
                this.ads.get(i).nativeAd.destroy();
                this.ads.get(i).nativeAd = null;
            }
        }
        this.adLoaded = false;
        this.ads.clear();
        nextIndex = 0;
        fetching = false;
        failedLoadCount = 0;
    }
}
