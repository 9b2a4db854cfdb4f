/*
 * Connects to Google Play Billing and keeps the stored premium flag in AppPreferences in step with
 * the user's purchase of one in-app product. startConnection must run first: it stores the
 * activity, builds billingClient and, once setup succeeds, loads existing purchases and the
 * product's details. A purchase in the PURCHASED state, found at setup or reported through
 * onPurchasesUpdated, sets the flag, sends a local broadcast and gets acknowledged.
 * launchPurchaseFlow depends on the static skuDetails, which is filled only when the details query
 * returns.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import shared.lib.debug.config.DebugConfig;

public class BillingManager implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private String premiumSkuId = "premium";
    private String logTag = "AppBilling";
    private Activity activity;
    /**
     * Bound to the main looper in startConnection, so the broadcast posted from queryPurchases
     * runs on the main thread.
     */
    Handler handler;
    /**
     * Static, so it is shared by every instance; onSkuDetailsResponse writes it and
     * launchPurchaseFlow reads it.
     */
    private static SkuDetails skuDetails;

    public void startConnection(Activity activity) {
        this.activity = activity;
        handler = new Handler(activity.getMainLooper());
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        // With pending purchases enabled, purchases can arrive in a state other than PURCHASED;
        // each PURCHASED check below skips them.
        builder.enablePendingPurchases();
        billingClient = builder.build();

        Log.i(logTag, "Starting init...");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result starts the queries; any other result, and a later
                // disconnect, are just logged, and no reconnect is attempted.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(logTag, "Connected to Play...");
                    queryPurchases();
                    querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(logTag, "Error Disconnected from Play...");
            }
        });
    }

    private void queryPurchases() {
        // Synchronous query of in-app purchases; a non-OK response leaves the stored premium flag
        // as it was.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchasesList = purchasesResult.getPurchasesList();
            // A null list, or one with no PURCHASED entry, falls to the else branch and clears the
            // premium flag.
            if (purchasesList != null && hasPurchased(purchasesList)) {

                // Broadcasts only on a false-to-true change, so listeners are not notified again
                // when premium was already stored.
                if (!AppPreferences.getInstance().isPremium()) {
                    AppPreferences.getInstance().setPremium(true);
                    if (activity != null) {
                        handler.post(() -> broadcastPremium());
                    }
                }

                Log.i(logTag, "Found Purchase, user is Premium");
                // Every purchase is passed on; handlePurchase acknowledges only those that are
                // PURCHASED and not yet acknowledged.
                for (Purchase purchase : purchasesList) {
                    handlePurchase(purchase);
                }
            } else {
                AppPreferences.getInstance().setPremium(false);
                Log.i(logTag, "No completed purchase found, user is NOT Premium");
            }
        }
    }

    /**
     * Returns true at the first PURCHASED entry; an empty list gives false.
     */
    private boolean hasPurchased(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    private void handlePurchase(Purchase purchase) {
        Log.i(logTag, "handlePurchase - Purchase state: " + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.i(logTag, "handlePurchase - Purchase acknowledged: " + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgeParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                acknowledgeParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgeParams = acknowledgeParamsBuilder.build();
                // Acknowledgement is asynchronous; its result arrives in handleAcknowledgeResult.
                billingClient.acknowledgePurchase(acknowledgeParams, (billingResult) -> handleAcknowledgeResult(billingResult));
            }
        }
    }

    private void handleAcknowledgeResult(BillingResult billingResult) {
        // ITEM_ALREADY_OWNED is treated like OK; both only log, and other codes are ignored.
        if (billingResult.getResponseCode() == BillingClient
                .BillingResponseCode.OK ||
                billingResult.getResponseCode() == BillingClient
                .BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.i(logTag, "handlePurchase - purchaseComplete() call");
        }
    }

    // This method initializes the skuDetails object
    private void onSkuDetailsResponse(BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList) {
        // The billing result is not checked; a null or empty list keeps the previous skuDetails,
        // possibly null.
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            return;
        }
        if (DebugConfig.logEnabled) {
            Log.d(logTag, "Sku list: " + skuDetailsList.toString());
        }
        // The query asks for a single id, so the first entry is taken as the premium product.
        skuDetails = skuDetailsList.get(0);
    }

    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(premiumSkuId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    onSkuDetailsResponse(billingResult, skuDetailsList);
                });
    }

    public void launchPurchaseFlow() {
        Log.i(logTag, "Starting payment...");
        // While skuDetails is null, because the query has not returned or returned nothing, the
        // call only logs and shows no purchase screen.
        if (skuDetails != null) {

            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
            billingFlowParamsBuilder.setSkuDetails(skuDetails);
            BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

            // Launch the billing flow
            billingClient.launchBillingFlow(activity, billingFlowParams);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(logTag, "onPurchasesUpdated, response:" + billingResult.getResponseCode());

        // Cancelled or failed responses, and a null list, leave the premium flag unchanged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (hasPurchased(purchases)) {
                Log.i(logTag, "Success, setting to Premium");
                // Unlike queryPurchases, this broadcasts even if premium was already stored, and
                // it sends directly instead of posting to handler.
                AppPreferences.getInstance().setPremium(true);
                broadcastPremium();
            }
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void broadcastPremium() {
        // Listeners register for AppConstants.purchaseIntentAction, as ShakeSettingsFragment does,
        // and get the extra "payment_status_change" set to 1.
        Intent intent = new Intent(AppConstants.purchaseIntentAction);
        intent.putExtra("payment_status_change", 1);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                intent);
    }
}
