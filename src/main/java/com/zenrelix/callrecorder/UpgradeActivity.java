package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The premium screen. Its buy button runs BillingManager's purchase flow; a completed purchase
 * sets premium and is broadcast by BillingManager. Premium users see the button disabled, from
 * the moment the purchase is broadcast on.
 */
public class UpgradeActivity extends AppCompatActivity {
    private BillingManager billingManager;
    private Button buyButton;
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPremiumState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);

        billingManager = new BillingManager();
        billingManager.startConnection(this);

        buyButton = (Button) findViewById(R.id.upgrade_buy_button);
        showPremiumState();
        buyButton.setOnClickListener(v -> billingManager.launchPurchaseFlow());
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver,
                new IntentFilter(AppConstants.purchaseIntentAction));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
        super.onDestroy();
    }

    /** The list refresh shares the purchase action, so the stored state decides. */
    private void showPremiumState() {
        if (AppPreferences.getInstance(this).isPremium()) {
            buyButton.setText(R.string.premium);
            buyButton.setEnabled(false);
        }
    }
}
