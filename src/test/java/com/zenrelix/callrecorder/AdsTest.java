package com.zenrelix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.nativead.NativeAdView;

import localserver.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a free user sees: list, interstitial and exit ads, the remote switches and config. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    static final long DAY = 86400000L;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        BillingClient.paidForTests = false;
        // Each test is a fresh process: the remote config singleton starts unapplied and no
        // permission request is pending from an earlier test.
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{
                RemoteConfigHelper.class.getDeclaredField("instance"),
                com.karumi.dexter.Dexter.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        installedDaysAgo(app, 2);
        File dir = new File(AppPreferences.getInstance(app).getDefaultLocationFallback());
        dir.mkdirs();
        for (int i = 0; i < 6; i++) {
            File f = new File(dir, "rec" + i + ".mp3");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[64]);
            }
            f.setLastModified(System.currentTimeMillis() - i * 60000L);
        }
    }

    @After
    public void tearDown() {
        BillingClient.paidForTests = false;
    }

    /** The ads' 24 h install delay counts from this time. */
    static void installedDaysAgo(Context ctx, int days) {
        ctx.getSharedPreferences("period_interstitial_data", Context.MODE_PRIVATE).edit()
                .putLong("instaled_date_key", System.currentTimeMillis() - days * DAY).commit();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The shared local server, serving the given remote switches file; the app is pointed at it. */
    LocalCloudServer serveSwitches(String json) throws Exception {
        LocalCloudServer server = new LocalCloudServer(new File(app.getCacheDir(), "server"));
        server.putStaticFile(LocalCloudServer.SWITCHES_FILE, json);
        server.pointAppAt(app);
        return server;
    }

    static ActivityController<CallRecorder> start() {
        ActivityController<CallRecorder> c = Robolectric.buildActivity(CallRecorder.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return c;
    }

    /** The rows of the "all calls" list that show a native ad. */
    static List<NativeAdView> listAdRows(CallRecorder activity) {
        List<NativeAdView> ads = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecListFragment && ((RecListFragment) f).adapter != null
                    && ((RecListFragment) f).adapter.pageIndex == 0) {
                ListView list = ((RecListFragment) f).listView;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (row instanceof NativeAdView) {
                        ads.add((NativeAdView) row);
                    }
                }
            }
        }
        return ads;
    }

    static boolean listReady(CallRecorder activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecListFragment && ((RecListFragment) f).adapter != null
                    && ((RecListFragment) f).adapter.pageIndex == 0 && ((RecListFragment) f).adapter.dataReady) {
                return true;
            }
        }
        return false;
    }

    static long lastInterstitialShow(Context ctx) {
        return ctx.getSharedPreferences("period_interstitial_data", Context.MODE_PRIVATE).getLong("last_run_date_key", 0);
    }

    // Native ads inside the recordings list, refreshed when they load.
    @Test
    public void freeUserSeesNativeAdsInRecordingsList() {
        CallRecorder activity = start().get();
        waitFor(() -> listReady(activity) && !listAdRows(activity).isEmpty());
        NativeAdView ad = listAdRows(activity).get(0);
        assertEquals("Test ad", ((TextView) ad.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Open", ((TextView) ad.findViewById(R.id.txt_cta)).getText().toString());
    }

    // An interstitial shows once the install delay has passed, then is paced 45 s.
    @Test
    public void interstitialShowsAfterInstallDelayAndIsPaced() {
        CallRecorder activity = start().get();
        waitFor(() -> InterstitialController.interstitialAd != null);
        activity.findViewById(R.id.button_home).performClick();
        long shown = lastInterstitialShow(app);
        assertTrue(shown > 0);
        waitFor(() -> InterstitialController.interstitialAd != null);   // dismissed, then reloaded
        activity.findViewById(R.id.button_home).performClick();
        assertEquals(shown, lastInterstitialShow(app));                  // within 45 s: no second show
    }

    @Test
    public void noAdsDuringFirstDayAfterInstall() {
        installedDaysAgo(app, 0);
        CallRecorder activity = start().get();
        waitFor(() -> listReady(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.button_home).performClick();
        assertTrue(listAdRows(activity).isEmpty());
        assertEquals(0, lastInterstitialShow(app));
    }

    // Back asks for exit confirmation with the exit ad when the switch is on; OK exits.
    @Test
    public void backShowsExitDialogWithAdAndOkExits() {
        ActivityController<CallRecorder> main = start();
        waitFor(() -> NativeExitAd.getInstance().isAdLoaded());
        while (shadowOf(main.get()).getNextStartedActivityForResult() != null) { }
        main.get().onBackPressed();
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(ExitDialogActivity.class.getName(), started.getComponent().getClassName());

        ExitDialogActivity dialog = Robolectric.buildActivity(ExitDialogActivity.class, started).setup().get();
        RelativeLayout holder = dialog.findViewById(R.id.exit_ad_holder);
        NativeAdView ad = (NativeAdView) holder.getChildAt(0);
        assertEquals("Test ad", ((TextView) ad.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.exit_ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(main.get().isFinishing());
    }

    // The switches file from the local server turns list ads off.
    @Test
    public void switchesFileFromServerTurnsListAdsOff() throws Exception {
        LocalCloudServer server = serveSwitches(
                "{\"uselp\":1,\"usesettings\":1,\"usedetail\":1,\"useexit\":1,\"useplayer\":1,\"usebanner\":0,\"uselist\":0}");
        ActivityController<CallRecorder> first = start();
        waitFor(() -> AppPreferences.getInstance(app).getUseListAd() == 0 && listReady(first.get()));
        first.pause().stop().destroy();
        server.stop();
        CallRecorder activity = start().get();
        waitFor(() -> listReady(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(listAdRows(activity).isEmpty());
    }

    @Test
    public void switchValueOutOfRangeKeepsStoredSetting() throws Exception {
        LocalCloudServer server = serveSwitches(
                "{\"uselp\":1,\"usesettings\":1,\"usedetail\":1,\"useexit\":7,\"useplayer\":0,\"usebanner\":0,\"uselist\":1}");
        start();
        waitFor(() -> AppPreferences.getInstance(app).getUsePlayerAd() == 0);
        server.stop();
        assertEquals(1, AppPreferences.getInstance(app).getUseExitDialog());
    }

    // Remote config values are stored where their readers look.
    @Test
    public void remoteConfigStoresItsValues() {
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setMainListAds(false);
        prefs.setPermissionsWarning9(false);
        prefs.setWizardType(3);
        start();
        waitFor(() -> prefs.isMainListAds());
        assertTrue(prefs.isPermissionsWarning9());
        assertEquals(0, prefs.getWizardType());
    }

    // The upgrade reminder opens the premium screen on launch 6, a day after the first.
    @Test
    public void upgradeReminderOpensPremiumScreenOnSixthLaunchAfterADay() {
        SharedPreferences sp = app.getSharedPreferences("upgrade_reminder_call_x", Context.MODE_PRIVATE);
        sp.edit().putLong("upgrade_reminder_launch_count_call_x", 5)
                .putLong("upgrade_reminder_date_firstlaunch_call_x", System.currentTimeMillis() - 2 * DAY).commit();
        CallRecorder activity = start().get();
        assertTrue(startedActivities(activity).contains(UpgradeActivity.class.getName()));
        assertEquals(0, sp.getLong("upgrade_reminder_launch_count_call_x", -1));
    }

    @Test
    public void upgradeReminderWaitsForTheFirstDay() {
        SharedPreferences sp = app.getSharedPreferences("upgrade_reminder_call_x", Context.MODE_PRIVATE);
        sp.edit().putLong("upgrade_reminder_launch_count_call_x", 9)
                .putLong("upgrade_reminder_date_firstlaunch_call_x", System.currentTimeMillis() - 3600000L).commit();
        CallRecorder activity = start().get();
        assertFalse(startedActivities(activity).contains(UpgradeActivity.class.getName()));
        assertEquals(10, sp.getLong("upgrade_reminder_launch_count_call_x", -1));
    }

    // The ad privacy button for EU users who are not premium, and Share from the drawer.
    @Test
    public void euUserGetsAdPrivacyButtonAndShareOpensChooser() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("de");
        CallRecorder activity = start().get();
        View adSettings = activity.findViewById(R.id.button_ad_settings);
        assertEquals(View.VISIBLE, adSettings.getVisibility());
        startedActivities(activity);
        adSettings.performClick();
        assertEquals("com.google.android.gms.settings.ADS_PRIVACY", shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    static List<String> startedActivities(Activity activity) {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (i.getComponent() != null) {
                names.add(i.getComponent().getClassName());
            }
        }
        return names;
    }
}
