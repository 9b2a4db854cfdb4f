/*
 * Loads and shows a Google Ad Manager interstitial for one ad profile, counting requests, loads,
 * failures and impressions and tracking analytics events. loadAd builds a request from URL-encoded
 * targeting pairs and comma-separated keywords and hands an AdLoadCallback to InterstitialAd.load.
 * That callback fills interstitialAd, sets isLoaded and starts the impression timer. showAd
 * displays the ad only once both are set.
 */
package solrivia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.calldorado.CalldoradoApplication;
import com.calldorado.ad.data_models.AdProfileModel;
import com.calldorado.stats.StatsReceiver;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DfpInterstitial extends AdLoaderBase {

    static final String TAG = "RLF";
    /**
     * Set false at the start of each loadAd and true only in AdLoadCallback.onAdLoaded; showAd
     * refuses to display while it is false.
     */
    boolean isLoaded;
    InterstitialAd interstitialAd;
    /**
     * Holds the latest impression timer; cancelled by cancelTimer or when the ad is dismissed.
     */
    CountDownTimer timeoutTimer;

    public DfpInterstitial(Context context, AdProfileModel adProfileModel, AdListener listener) {
        this.context = context;
        this.adProfileModel = adProfileModel;
        this.listener = listener;
    }

    /**
     * Each targeting value is URL-encoded as UTF-8 before it goes into the bundle, so a value "a
     * b" becomes "a+b"; keys are stored as given.
     */
    private Bundle buildTargetingBundle() {
        CalldoradoApplication.getInstance(context).prepareTargeting();
        Bundle targetingBundle = new Bundle();

        Hashtable<String, String> targeting = collectTargeting();
        for (String key : targeting.keySet()) {
            String value;
            try {
                value = URLEncoder.encode(targeting.get(key), "UTF-8");
                targetingBundle.putString(key, value);
                AppLogger.info(TAG, "Tageting info: " + key + "=" + value);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return targetingBundle;
    }

    private Hashtable<String, String> collectTargeting() {
        Hashtable<String, String> urlParams = new Hashtable<>();
        List<String> targets = null;
        if (targetingSource != null) {
            targets = targetingSource.getTargetingList();
        }

        // the list alternates keys and values
        if (targets != null) {
            Iterator<String> it = targets.iterator();
            // Consecutive items form pairs, so [k1, v1, k2, v2] yields {k1=v1, k2=v2}. With an odd
            // count the last next() throws, and the leftover key is dropped. A repeated key keeps
            // its last value, and a null source or list gives an empty table.
            while (it.hasNext()) {
                try {
                    String key = it.next();
                    String val = it.next();
                    urlParams.put(key, val);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return urlParams;
    }

    /**
     * starts timer 1100 millis
     * onFinish() tracks ad impression event
     */
    public void startImpressionTimer() {
        // Counts 1100 ms in 100 ms ticks; the ticks do nothing, and only onFinish fires the
        // impression event.
        timeoutTimer = new CountDownTimer(1100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                trackEvent(context, "ad_interstitial_impression", "dfp", adProfileModel == null ? "" : adProfileModel.getAdunitID(), adProfileModel.getStatsLabel());
            }
        }.start();
    }

    /**
     * cancels the timer if exists
     */
    @Override
    public void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * sets interstitialAd to null and calls gargage collector
     */
    @Override
    public void releaseAd() {
        interstitialAd = null;
        System.gc();
    }

    /**
     * requests to load ad with previously set params
     */
//region LOAD_AD
    @Override
    public void loadAd(Context context) {

        this.context = context;
        isLoaded = false;

        if (adProfileModel != null) {
            // In test mode the profile's ad unit ID is overwritten, so the change persists in
            // adProfileModel for later events.
            if (adProfileModel.isTestMode(context)) {
                // Google's public test interstitial ad unit
                adProfileModel.setAdunitID("ca-app-pub-3940256099942544/1033173712");
            } else {
                adProfileModel.setAdunitID(adProfileModel.getAdunitID());
            }

            AppLogger.info(TAG, "adProfileModel.getAdunitID() = " + adProfileModel.getAdunitID());
        }

        //for track if load or fail
        AdLoadCallback adLoadCallback = new AdLoadCallback(this, context);

        Bundle b = buildTargetingBundle();
        AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();

        AdKeywords.init(context);
        String keywords = AdKeywords.getKeywords(context);

        // Keywords are split on commas without trimming, so "a, b" adds "a" and " b"; an empty or
        // null string adds none.
        if (!TextUtils.isEmpty(keywords)) {
            for (String s : keywords.split(",")) {
                adRequestBuilder.addKeyword(s);
            }
        }

        AdManagerAdRequest adRequest = adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, b).build();

        // Without a profile or ad unit ID no request is sent, no event is tracked and no count is
        // raised, and the load callback is never invoked.
        if (adProfileModel != null && adProfileModel.getAdunitID() != null) {
            AppLogger.info(TAG, "loading DFP interstitial");

            InterstitialAd.load(context, adProfileModel.getAdunitID(), adRequest, adLoadCallback);

            StatsReceiver.sendAdEvent(context,
                    adProfileModel,
                    "ad_interstitial_requested",
                    "dfp",
                    adProfileModel == null ? "" : adProfileModel.getAdunitID(),
                    adProfileModel.getStatsLabel());

            stateHolder.getAdStats().setRequestCount(stateHolder.getAdStats().getRequestCount() + 1);
        }

    }
//endregion

    /**
     * checks th ad if loaded
     * if it is loaded shows it
     */
//region SHOW_AD
    @Override
    public boolean showAd() {

        // Returns true only after asking the SDK to show the ad; false covers both a missing ad
        // and one not yet loaded. The impression count is raised here on each display, separately
        // from the event tracked by the timer.
        if (interstitialAd != null) {

            AppLogger.info(TAG, "Trying to display interstitial");
            if (isLoaded) {
                AppLogger.info(TAG, "Displaying loaded interstitial");
                stateHolder.getAdStats().setImpressionCount(stateHolder.getAdStats().getImpressionCount() + 1);
                // context, as last set by loadAd, must be an Activity here or the cast throws
                // ClassCastException.
                interstitialAd.show((Activity) context);
                return true;
            } else {
                AppLogger.warning(TAG, "Interstitial not loaded");
                return false;
            }

        } else {
            AppLogger.warning(TAG, "Can't display interstitial because it is null");
        }

        return false;
    }
//endregion

    @Override
    public boolean isRewarded() {
        return false;
    }
}
