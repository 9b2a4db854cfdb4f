/*
 * Builds AdMob ad requests for an ad profile and broadcasts ad events inside the app's own
 * package. buildRequest creates a builder and passes it to applyTargeting, which may record a
 * stats event, may add a non-personalized-ads extra, and adds comma-separated keywords from
 * AdKeywords before the request is built. sendAdEvent stands apart and is called by the banner
 * loader to report lifecycle events.
 */
package solrivia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.calldorado.CalldoradoApplication
import com.calldorado.ad.data_models.AdProfileModel
import com.calldorado.configs.Configs
import com.calldorado.stats.StatsReceiver
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

object AdRequestHelper {

	/**
	 * A request is always returned, even when targeting fails, because applyTargeting catches its
	 * own exceptions.
	 */
	fun buildRequest(
		context: Context,
		adProfileModel: AdProfileModel
	): AdRequest {
		val adRequestBuilder = AdRequest.Builder()
		applyTargeting(context, adRequestBuilder, adProfileModel)
		return adRequestBuilder.build()
	}

	fun applyTargeting(
		context: Context,
		adRequestBuilder: AdRequest.Builder,
		adProfileModel: AdProfileModel
	) {
		// If anything in the block throws, the builder keeps whatever was added before the failure
		// and the ad load goes on.
		try {
			val configs: Configs = CalldoradoApplication.O(context).q()
			if (!configs.g().k()) {
				StatsReceiver.p(
					context,
					adProfileModel,
					"ad_dfp_npa_requested",
					adProfileModel.h()
				)
			}
			if (CalldoradoApplication.O(context).c()) {
				if (!configs.d().O()) {
					// The "npa"="1" bundle is the AdMob adapter's non-personalized-ads flag. It is
					// added only when both checks above pass.
					val extras = Bundle()
					extras.putString("npa", "1")
					adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
				}
			}
				// Keywords are loaded before they are read. A null or empty result adds no
				// keyword.
				AdKeywords.loadKeywords(context)
				var adKeyword = AdKeywords.getKeywords(context)
				if (adKeyword != null && adKeyword?.isNotEmpty()) {
					// The split does not trim, so "sports, news" gives "sports" and " news". Empty
					// tokens between commas are added too.
					val adKeywords =
						adKeyword.split(",".toRegex()).toTypedArray()
					for (adKeword in adKeywords) {
						adRequestBuilder.addKeyword(adKeword)
					}
				}
		} catch (_: Exception) {
		}

	}

	/**
	 * setPackage limits the "com.sdk.event.ad" broadcast to receivers in this app.
	 */
	fun sendAdEvent(context: Context, adEvent: String) {
		val broadCast = Intent()
		broadCast.setPackage(context.packageName)
		broadCast.action = "com.sdk.event.ad"
		broadCast.putExtra("adEvent", adEvent)
		context.sendBroadcast(broadCast)
	}
}
