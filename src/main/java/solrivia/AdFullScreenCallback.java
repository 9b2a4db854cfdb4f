/*
 * Records analytics for full-screen interstitial events reported by the Google Mobile Ads SDK,
 * reaching the owning DfpInterstitial through the AdLoadCallback that attached this callback.
 */
package solrivia;

import com.google.android.gms.ads.FullScreenContentCallback;

class AdFullScreenCallback extends FullScreenContentCallback {

    final AdLoadCallback adLoadCallback;

    AdFullScreenCallback(AdLoadCallback c) {
        adLoadCallback = c;
    }

    @Override
    public void onAdDismissedFullScreenContent() {

        // Dismissal cancels the impression timer started on load, so closing the ad within its
        // 1100 ms window stops the impression event from being tracked.
        if (adLoadCallback.dfpInterstitial.timeoutTimer != null) {
            adLoadCallback.dfpInterstitial.timeoutTimer.cancel();
        }
        adLoadCallback.dfpInterstitial.trackEvent(adLoadCallback.context, "ad_interstitial_closed", "dfp", adLoadCallback.dfpInterstitial.adProfileModel == null ? "" : adLoadCallback.dfpInterstitial.adProfileModel.getAdunitID(), adLoadCallback.dfpInterstitial.adProfileModel == null ? "" : adLoadCallback.dfpInterstitial.adProfileModel.getStatsLabel());
        super.onAdDismissedFullScreenContent();
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // A null profile falls back to empty ad unit and label strings in every event.
        adLoadCallback.dfpInterstitial.trackEvent(adLoadCallback.context, "ad_interstitial_displayed", "dfp", adLoadCallback.dfpInterstitial.adProfileModel == null ? "" : adLoadCallback.dfpInterstitial.adProfileModel.getAdunitID(), adLoadCallback.dfpInterstitial.adProfileModel == null ? "" : adLoadCallback.dfpInterstitial.adProfileModel.getStatsLabel());
        super.onAdShowedFullScreenContent();
    }
}
