/*
 * Loads and shows one interstitial ad at a time for non-premium users, rate-limited by times
 * stored in the "period_interstitial_data" preferences. loadAds starts a load, and
 * InterstitialLoadCallback later places the loaded ad in interstitialAd; showInterstitial shows it
 * only when present. showCalled and interstitialAd are static and are also written by both
 * callback classes, so all callers share one state.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import shared.lib.debug.config.DebugConfig;
import lib.common.util.prefs.PrefsUtil;

public class InterstitialController {
    /**
     * Set when a show is made or the ad is on screen. Cleared on dismissal, on failure to show, by
     * loadAds and by clearAds2. While it is set, showInterstitial returns at once.
     */
    public static boolean showCalled = false;
    /**
     * Null until a load succeeds. Cleared when the ad appears on screen or when a load fails.
     */
    public static InterstitialAd interstitialAd;

    public static void clearAds2()
    {
        if(DebugConfig.logEnabled) Log.d("InterstitialController", "Interstitial clearAds()");

        showCalled = false;

        interstitialAd = null;
    }

    /**
     * The first call stores the current time under "instaled_date_key". The result is true once a
     * day (86,400,000 ms) has passed since that stored time. Example: a first call at T returns
     * false until T + 86,400,000.
     */
    public static boolean isInstallDelayPassed(Context ctx)
    {
        SharedPreferences sp = ctx.getSharedPreferences("period_interstitial_data", Context.MODE_PRIVATE);

        long installDelayDate = sp.getLong("instaled_date_key", 0l);

        long dayInMilli = 86400000l;

        if(installDelayDate == 0) {
            installDelayDate = System.currentTimeMillis();
            SharedPreferences.Editor spEdit = sp.edit();
            spEdit.putLong("instaled_date_key", installDelayDate);
            PrefsUtil.apply(spEdit);
        }

        // allow after 24 hours
        installDelayDate = installDelayDate + dayInMilli;

        if(System.currentTimeMillis() < installDelayDate) {
            // too early
            return false;
        }

        return true;
    }

    public static boolean isInterstitialAllowed(Context ctx)
    {
        SharedPreferences sp = ctx.getSharedPreferences("period_interstitial_data", Context.MODE_PRIVATE);

        long lastShowDate = 0l;
        long installDelayDate = sp.getLong("instaled_date_key", 0l);

        long dayInMilli = 86400000l;
        // 45,000 ms is 45 seconds: after a show at time S, the next show is allowed from S +
        // 45,000.
        long minute45InMilli = 45000l;

        if(installDelayDate == 0) {
            installDelayDate = System.currentTimeMillis();
            SharedPreferences.Editor spEdit = sp.edit();
            spEdit.putLong("instaled_date_key", installDelayDate);
            PrefsUtil.apply(spEdit);
        }

        // allow after 24 hours
        installDelayDate = installDelayDate + dayInMilli;

        if(System.currentTimeMillis() < installDelayDate) {
            // too early, skip Interstitial
            return false;
        }

        // A missing last-run date reads as 0, so the first show after the install delay is
        // allowed.
        lastShowDate = sp.getLong("last_run_date_key", 0l);

        lastShowDate = lastShowDate + minute45InMilli;

        if(System.currentTimeMillis() >= lastShowDate) {
            // allowed
            return true;
        }
        // repress interstitial
        return false;
    }

    /**
     * Resets showCalled before requesting. It passes the application context rather than the
     * Activity, and InterstitialLoadCallback keeps that context for reloads. OutOfMemoryError is
     * logged and reported; other exceptions are only logged.
     */
    public static void loadAds(Activity activity) {

        if(AppPreferences.getInstance().isPremium()) {
            // no ads for premium users
            return;
        }

        if(isInstallDelayPassed(activity) == false) {
            // too early, skip Interstitial
            return;
        }

        try {
            showCalled = false;

            AdRequest adRequest = new AdRequest.Builder().build();

            loadAd(activity.getApplicationContext(), adRequest);

        } catch (OutOfMemoryError err) {
            Log.e("InterstitialController", "loadAds OutOfMemoryError", err);
            CrashReporter.recordException(err);
        } catch(Exception e)
        {
            Log.e("InterstitialController", "loadAds err", e);
        }
    }

    /**
     * The result arrives later in InterstitialLoadCallback. Unlike loadAds, this checks neither
     * premium status nor the install delay, and it is also called to reload after a dismissal.
     */
    static void loadAd(Context context, AdRequest adRequest) {
        // Load an ad.
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialLoadCallback(context, adRequest));
    }

    /**
     * Stores the current time under "last_run_date_key", to which isInterstitialAllowed adds 45
     * seconds. Errors are only logged.
     */
    public static void putLastRunDate(Context ctx)
    {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("period_interstitial_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            long current = System.currentTimeMillis();
            spe.putLong("last_run_date_key", current);
            PrefsUtil.apply(spe);
        } catch(Exception e)
        {
            Log.e("InterstitialController", "AATKit - putLastRunDate err", e);
        }
    }

    public static void showInterstitial(Activity activity) {

        if(DebugConfig.logEnabled) Log.d("InterstitialController", "Interstitial show called, interstitial = " + interstitialAd);


        if(showCalled == true)
        {
            if(DebugConfig.logEnabled) Log.d("InterstitialController", "Interstitial showCalled = true");
            return;
        }

        if(AppPreferences.getInstance().isPremium()) {
            if(DebugConfig.logEnabled) Log.d("InterstitialController", "Interstitial isPremium = true");
            // Required not to show ads for premium
            return;
        }

        try {

            if(isInterstitialAllowed(activity.getApplicationContext()) == false)
            {
                if(DebugConfig.logEnabled) Log.d("InterstitialController", "Interstitial isInterstitialAllowedtoShow = false");

                return;
            }

            // The last-run date is written before show, so the interval counts from the attempt
            // even if the ad then fails to show. Without a loaded ad nothing happens and no load
            // is started.
            if (interstitialAd != null) {

                putLastRunDate(activity);

                interstitialAd.show(activity);

                showCalled = true;
            }
        } catch(Exception e)
        {
            Log.e("InterstitialController", "Interstitial show failed", e);
            CrashReporter.recordException(e);
        }
    }
}
