package com.zenrelix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Buying premium from the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        new AdsTest().setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BillingClient.paidForTests = false;
    }

    private UpgradeActivity openUpgradeFromDrawer(CallRecorder main) {
        AdsTest.startedActivities(main);
        main.findViewById(R.id.button_upgrade).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return upgrade;
    }

    @Test
    public void upgradeScreenOpensAndUnpaidPurchaseStaysFree() {
        CallRecorder main = AdsTest.start().get();
        UpgradeActivity upgrade = openUpgradeFromDrawer(main);
        upgrade.findViewById(R.id.upgrade_buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppPreferences.getInstance(app).isPremium());
        assertTrue(main.findViewById(R.id.button_upgrade).isEnabled());
    }

    @Test
    public void paidPurchaseSetsPremiumAtOnceAndAfterRestart() {
        ActivityController<CallRecorder> controller = AdsTest.start();
        CallRecorder main = controller.get();
        AdsTest.waitFor(() -> AdsTest.listReady(main)
                && NativeListAdManager.getInstance().isAdLoaded() && InterstitialController.interstitialAd != null);
        UpgradeActivity upgrade = openUpgradeFromDrawer(main);

        BillingClient.paidForTests = true;
        upgrade.findViewById(R.id.upgrade_buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppPreferences.getInstance(app).isPremium());
        assertFalse(upgrade.findViewById(R.id.upgrade_buy_button).isEnabled());
        Button upgradeButton = main.findViewById(R.id.button_upgrade);
        assertFalse(upgradeButton.isEnabled());
        assertEquals(app.getString(R.string.premium), upgradeButton.getText().toString());
        assertFalse(NativeListAdManager.getInstance().isAdLoaded());
        assertNull(InterstitialController.interstitialAd);

        controller.pause().stop().destroy();
        CallRecorder restarted = AdsTest.start().get();
        AdsTest.waitFor(() -> AdsTest.listReady(restarted));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppPreferences.getInstance(app).isPremium());
        assertFalse(restarted.findViewById(R.id.button_upgrade).isEnabled());
        assertTrue(AdsTest.listAdRows(restarted).isEmpty());
        assertFalse(NativeExitAd.getInstance().isAdLoaded());
        assertNull(InterstitialController.interstitialAd);
    }

    @Test
    public void storedPremiumWithoutOwnedPurchaseIsRevokedAtStart() {
        AppPreferences.getInstance(app).setPremium(true);
        AdsTest.start();
        assertFalse(AppPreferences.getInstance(app).isPremium());
    }
}
