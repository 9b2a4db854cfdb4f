/*
 * Loads an AppLovin MAX MREC banner for an ad profile and reports what happens to it. YDS(context)
 * waits for ApplovinInit on a background coroutine, and then loadBanner creates the MaxAdView,
 * registers this class as its listener and starts the load. The view is stored in adView so that
 * RKT and CWp can expose it. Every listener callback emits an AdStatEvent tagged
 * "applovin_open_bidding" only when a config flag is set. Some callbacks also call base-class
 * helpers or send the in-app broadcast through AdRequestHelper.
 */
package solrivia

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.calldorado.CalldoradoApplication
import com.calldorado.ad.QPu
import com.calldorado.ad.YDS
import com.calldorado.ad.data_models.AdProfileModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApplovinBannerLoader(context: Context, adProfileModel: AdProfileModel) : YDS(context, adProfileModel), MaxAdViewAdListener {

    /**
     * This stays null until loadBanner runs with a non-empty unit ID. It is assigned before the
     * load finishes, so RKT turns true as soon as the view exists, not when an ad arrives.
     */
    private var adView: MaxAdView? = null

    override fun RKT(): Boolean {
        return adView != null
    }

    override fun CWp(): ViewGroup? {
        return adView
    }

    /**
     * This returns at once. loadBanner runs from ApplovinInit's callback, either on an IO
     * coroutine after a fresh SDK setup or directly on this Default coroutine when the SDK is
     * already initialized.
     */
    override fun YDS(
        context: Context
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            ApplovinInit.initialize(context) {
                loadBanner(context)
            }
        }
    }

    private fun loadBanner(context: Context) {
        // Initialize applovinAdView with MREC size
        val unitId: String = PlU.L()
        // An empty unit ID is reported through CWp and stops the load. The ID is read again to
        // build the view.
        if (unitId.isEmpty()) {
            CWp.YDS("No ad unit ID for ApplovinBannerLoader")
            return
        }
        val applovinAdView = MaxAdView(PlU.L(), MaxAdFormat.MREC, context)
        applovinAdView.setListener(this)

        // 300x250 dp is the MREC size, converted to pixels for the layout params.
        val currentWidth = AppLovinSdkUtils.dpToPx(context, 300)
        val currentHeight = AppLovinSdkUtils.dpToPx(context, 250)

        // Set layout size
        val layoutParams = FrameLayout.LayoutParams(currentWidth, currentHeight)
        applovinAdView.setLayoutParams(layoutParams)

        adView = applovinAdView
        if (applovinAdView == null) {
            CWp.YDS("Error occurred.")
            return
        }
        applovinAdView.loadAd()
    }

    /**
     * This notifies CWp, logs "ad_loaded" with the profile, broadcasts "onAdLoaded", and then may
     * emit "ad_success".
     */
    override fun onAdLoaded(ad: MaxAd?) {
        CWp?.YDS()
        var model = PlU
        YDS(Z2_, model, "ad_loaded", "applovin_open_bidding"
            , PlU?.L(), PlU?.h()?:"")
        AdRequestHelper.sendAdEvent(Z2_, "onAdLoaded")

        val sendStat = CalldoradoApplication.O(Z2_).q().g().e0()
        if (sendStat) {
            // O4R() is used when the MaxAd or its unit ID is null. hashCode() ties each event to
            // this loader instance.
            var nEvent = AdStatEvent("applovin_open_bidding", "ad_success", null, null, ad?.adUnitId?: O4R(), hashCode())
            YDS(nEvent)
        }
    }

    /**
     * Base-class click handling runs first, and then the click is logged and "ad_click" may be
     * emitted.
     */
    override fun onAdClicked(ad: MaxAd?) {
        QPu.k(CalldoradoApplication.O(Z2_))
        bXc()
        var model = PlU
        YDS(Z2_, model, "applovin_open_bidding",
            PlU?.L()?:"", PlU?.h())
        bXc(Z2_, "applovin_open_bidding")

        val sendStat = CalldoradoApplication.O(Z2_).q().g().e0()
        if (sendStat) {
            var nEvent = AdStatEvent("applovin_open_bidding", "ad_click", null, null, ad?.adUnitId?: O4R(), hashCode())
            YDS(nEvent)
        }
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        val sendStat = CalldoradoApplication.O(Z2_).q().g().e0()
        if (sendStat) {
            var nEvent = AdStatEvent("applovin_open_bidding", "ad_impression_failed"
                , null, null, ad?.adUnitId?: O4R(), hashCode())
            YDS(nEvent)
        }
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        val sendStat = CalldoradoApplication.O(Z2_).q().g().e0()
        if (sendStat) {
            var nEvent = AdStatEvent("applovin_open_bidding", "ad_impression"
                , null, null, ad?.adUnitId?: O4R(), hashCode())
            YDS(nEvent)
        }
    }

    override fun onAdHidden(ad: MaxAd?) {
        val sendStat = CalldoradoApplication.O(Z2_).q().g().e0()
        if (sendStat) {
            var nEvent = AdStatEvent("applovin_open_bidding", "ad_hidden"
                , null, null, ad?.adUnitId?: O4R(), hashCode())
            YDS(nEvent)
        }
    }

    /**
     * A null error gives a broadcast of "onAdFailedToLoad#null#null". Unlike the other callbacks,
     * the stat event takes the adUnitId parameter as-is, with no O4R() fallback.
     */
    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        CWp.YDS(error?.message)
        var model = PlU
        YDS(Z2_, model, "ad_failed", "applovin_open_bidding",
            PlU?.L()?:"", PlU?.h())
        AdRequestHelper.sendAdEvent(Z2_, "onAdFailedToLoad#" + error?.code + '#' + error?.message)
        val sendStat = CalldoradoApplication.O(Z2_).q().g().e0()
        if (sendStat) {
            var nEvent  = AdStatEvent("applovin_open_bidding", "ad_failed"
                , error?.code, error?.message
                , adUnitId, hashCode())
            YDS(nEvent)
        }
    }

    /**
     * An expansion is reported as the "onAdOpened" broadcast and the "ad_opened" stat. A collapse,
     * below, is reported only as "ad_closed".
     */
    override fun onAdExpanded(ad: MaxAd?) {
        AdRequestHelper.sendAdEvent(Z2_, "onAdOpened")

        val sendStat = CalldoradoApplication.O(Z2_).q().g().e0()
        if (sendStat) {
            var nEvent = AdStatEvent("applovin_open_bidding", "ad_opened"
                , null, null, ad?.adUnitId?: O4R(), hashCode())
            YDS(nEvent)
        }
    }

    override fun onAdCollapsed(ad: MaxAd?) {
        val sendStat = CalldoradoApplication.O(Z2_).q().g().e0()
        if (sendStat) {
            var nEvent = AdStatEvent("applovin_open_bidding", "ad_closed"
                , null, null, ad?.adUnitId?: O4R(), hashCode())
            YDS(nEvent)
        }
    }
}
