/*
 * Receives the outcome of one interstitial load request and writes it back into the
 * DfpInterstitial that issued it. On success it stores the ad, marks it loaded, counts the load,
 * notifies the listener and callback, tracks an event and starts the impression timer. On failure
 * it counts the failure, passes the error on and clears the ad-available setting.
 */
package solrivia;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class AdLoadCallback extends InterstitialAdLoadCallback {

    final DfpInterstitial dfpInterstitial;
    final Context context;

    AdLoadCallback(DfpInterstitial dfpInterstitial, Context c) {
        context = c;
        this.dfpInterstitial = dfpInterstitial;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        dfpInterstitial.interstitialAd = ad;
        // The full-screen callback is attached before isLoaded is set, so any showAd that passes
        // its loaded check already reports displayed and closed events.
        dfpInterstitial.interstitialAd.setFullScreenContentCallback(new AdFullScreenCallback(this));

        dfpInterstitial.isLoaded = true;
        dfpInterstitial.stateHolder.getAdStats().setLoadCount(dfpInterstitial.stateHolder.getAdStats().getLoadCount() + 1);

        AppLogger.debug(DfpInterstitial.TAG, "Interstitial ready");

        if (dfpInterstitial.listener != null) {
            // The listener gets null because the ad is kept on dfpInterstitial rather than passed
            // on, and callback.onSuccess takes no argument.
            dfpInterstitial.listener.onAdLoaded(null);
        }

        if (dfpInterstitial.callback != null){
            dfpInterstitial.callback.onSuccess();
        }

        dfpInterstitial.trackEvent(context, "ad_interstitial_loaded", "dfp", dfpInterstitial.adProfileModel == null ? "" : dfpInterstitial.adProfileModel.getAdunitID(), dfpInterstitial.adProfileModel == null ? "" : dfpInterstitial.adProfileModel.getStatsLabel());
        dfpInterstitial.startImpressionTimer();
        super.onAdLoaded(ad);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {

        dfpInterstitial.stateHolder.getAdStats().setFailCount(dfpInterstitial.stateHolder.getAdStats().getFailCount() + 1);
        AppLogger.error(DfpInterstitial.TAG, "An errorcode : " + adError.getMessage());

        if (dfpInterstitial.listener != null) {
            dfpInterstitial.listener.onAdFailed(adError.getMessage());
        }
        if (dfpInterstitial.callback != null){
            // The listener receives the error message, while callback receives the numeric error
            // code.
            dfpInterstitial.callback.onFailure(adError.getCode());
        }

        dfpInterstitial.stateHolder.getSettingsStore().setAdAvailable(false);
        dfpInterstitial.trackEvent(context, "ad_interstitial_failed", "dfp", dfpInterstitial.adProfileModel == null ? "" : dfpInterstitial.adProfileModel.getAdunitID(), dfpInterstitial.adProfileModel == null ? "" : dfpInterstitial.adProfileModel.getStatsLabel());
        super.onAdFailedToLoad(adError);

    }

}
