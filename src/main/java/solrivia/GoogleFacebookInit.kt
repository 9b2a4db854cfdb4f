/*
 * Starts the Google Mobile Ads and Audience Network SDKs in the background and logs their results.
 * initializeAds launches one Default-dispatcher coroutine that calls initGoogle and then
 * initFacebook. Both calls only start asynchronous initialization, so the Facebook step does not
 * wait for Google to finish. Each initializer is also public and can be called separately.
 */
package solrivia

import android.content.Context
import android.util.Log
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GoogleFacebookInit {

    fun initializeAds(context: Context) {
        CoroutineScope(Dispatchers.Default).launch {
            initGoogle(context)
            initFacebook(context)
        }
    }

    private fun initMobileAds(context: Context) {
        MobileAds.initialize(context) { status ->
            logGoogleStatus(status)
        }
    }

    fun initFacebook(context: Context) {
        initAudienceNetwork(context)
    }

    private fun initAudienceNetwork(context: Context) {
        // Audience Network is skipped if it already reports initialized. MobileAds.initialize has
        // no such check and is called every time.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.buildInitSettings(context)
                .withInitListener { result ->
                    logFacebookResult(result)
                }
                .initialize()
        }
    }

    fun initGoogle(context: Context) {
        initMobileAds(context)
    }

    /**
     * The Google status goes to Log.d, while the Facebook result goes through AppLogger.
     */
    private fun logGoogleStatus(status: InitializationStatus) {
        Log.d("initGoogle", "initGoogle: status = $status")
    }

    private fun logFacebookResult(result: AudienceNetworkAds.InitResult) {
        AppLogger.log("initFacebook", "initializeAds: Facebook initialized. result = $result")
    }
}
