package com.zenrelix.callrecorder;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The premium screen. Its buy button runs BillingManager's purchase flow; a completed purchase
 * sets premium and is broadcast by BillingManager. Premium users see the button disabled.
 */
public class UpgradeActivity extends AppCompatActivity {
    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);

        billingManager = new BillingManager();
        billingManager.startConnection(this);

        Button buyButton = (Button) findViewById(R.id.upgrade_buy_button);
        if (AppPreferences.getInstance(this).isPremium()) {
            buyButton.setText(R.string.premium);
            buyButton.setEnabled(false);
        }
        buyButton.setOnClickListener(v -> billingManager.launchPurchaseFlow());
    }
}
