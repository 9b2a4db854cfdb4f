/*
 * Initializes the AppLovin SDK and then runs a caller's callback. If the SDK is not initialized
 * yet, setup runs on a Main coroutine: it sets the "max" mediation provider and the privacy flags,
 * clears the Facebook data processing options, and calls initializeSdk. On completion,
 * onSdkConfigured sets an extra parameter and invokes the callback on an IO coroutine. If the SDK
 * is already up, the callback runs at once on the calling thread.
 */
package solrivia

import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.calldorado.CalldoradoApplication
import com.facebook.ads.AdSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ApplovinInit {
    fun initialize(mContext: Context, callback: (() -> Unit)?) {
        val config = CalldoradoApplication.O(mContext).q()
        // These config calls run on every initialize, even when the SDK is already initialized.
        config.e().a0()
        config.g().u()

        if (!AppLovinSdk.getInstance(mContext).isInitialized) {
            CoroutineScope(Dispatchers.Main).launch {
                AppLovinSdk.getInstance( mContext ).setMediationProvider( "max" )
                // Do-not-sell is set to the negation of a config flag.
                AppLovinPrivacySettings.setDoNotSell(!CalldoradoApplication.O(mContext).q().c().t(), mContext)
                AppLovinPrivacySettings.setHasUserConsent(true, mContext);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(false, mContext);

                // Clear the Facebook data processing options
                AdSettings.setDataProcessingOptions(emptyArray())
                AppLovinSdk.initializeSdk(mContext) {
                    onSdkConfigured(mContext, callback, it)
                }
            }
        } else {
            // A null callback is skipped here and in onSdkConfigured.
            callback?.invoke()
        }
    }

    private fun onSdkConfigured(context: Context, callback: (() -> Unit)?, configuration: AppLovinSdkConfiguration) {
        // The MREC format label goes into the "disable_auto_retry_ad_formats" extra parameter. It
        // is set before the callback, so it applies before the first banner load starts.
        AppLovinSdk.getInstance(context).getSettings().setExtraParameter("disable_auto_retry_ad_formats", MaxAdFormat.MREC.getLabel());
        CoroutineScope(Dispatchers.IO).launch {
            callback?.invoke()
        }
    }
}
