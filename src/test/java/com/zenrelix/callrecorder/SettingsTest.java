package com.zenrelix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** The drawer's settings screens, the PIN lock, terms, permissions and the setup wizard. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private CallRecorder main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Dexter keeps its request in a static; one left open by an earlier test would drop ours.
        java.lang.reflect.Field dexter = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CallRecorder.isFirstLoad = true;
        // The PIN state lives in the process; each test starts as a new process.
        PinLock.setPinVerified(false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    CallRecorder start(boolean termsAccepted) {
        shadowOf(app).grantPermissions(MainScreenTest.PERMISSIONS);
        if (termsAccepted) AppPreferences.getInstance(app).setTermsAccepted(true);
        main = Robolectric.buildActivity(CallRecorder.class).setup().get();
        idle();
        return main;
    }

    /** Taps a drawer item and returns the screen it put in main_holder. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T open(int drawerButton) {
        main.findViewById(drawerButton).performClick();
        idle();
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.main_holder);
    }

    static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void grantOverlayAndAccessibility() {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccessibilityKeyService.class.getName());
    }

    Intent nextStarted(Activity activity, Class<?> cls) {
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    @Test
    public void recordingSettingsLandWhereTheRecorderReadsThemAndComeBack() {
        grantOverlayAndAccessibility();
        start(true);
        RecordSettingsFragment s = open(R.id.button_settings);
        assertEquals(View.GONE, view(s, R.id.warning_container).getVisibility());
        ((CheckBox) view(s, R.id.recording_check)).setChecked(false);
        ((Spinner) view(s, R.id.audio_source_spinner)).setSelection(0);
        ((Spinner) view(s, R.id.audio_format_spinner)).setSelection(1);
        idle();
        ((SeekBar) view(s, R.id.seek_audio_quality)).setProgress(3);
        ((CheckBox) view(s, R.id.gain_check)).setChecked(true);
        ((SeekBar) view(s, R.id.seekbar_gain_level)).setProgress(30);
        ((CheckBox) view(s, R.id.hotkey_check)).setChecked(true);
        assertEquals("STEREO", ((TextView) view(s, R.id.txt4)).getText().toString());

        AppPreferences p = AppPreferences.getInstance(app);
        assertFalse(p.isRecordCalls());
        assertEquals(1, p.getAudioFormat());
        assertEquals(3, p.getQualityLevel());
        assertTrue(p.isGainEnabled());
        assertEquals(30, p.getGainLevel());
        assertTrue(p.isHotkeyEnabled());
        assertEquals(MediaRecorder.AudioSource.MIC, prefs().getInt("PREF_AUDIO_SOURCE", -1));

        main.findViewById(R.id.button_home).performClick();
        idle();
        s = open(R.id.button_settings);
        assertFalse(((CheckBox) view(s, R.id.recording_check)).isChecked());
        assertEquals(1, ((Spinner) view(s, R.id.audio_format_spinner)).getSelectedItemPosition());
        assertEquals(3, ((SeekBar) view(s, R.id.seek_audio_quality)).getProgress());
        assertEquals(30, ((SeekBar) view(s, R.id.seekbar_gain_level)).getProgress());
    }

    @Test
    public void warningPanelOpensTheWizardPastTheTermsAndCloses() {
        start(true);
        Fragment panel = main.getSupportFragmentManager().findFragmentById(R.id.warning_holder);
        assertTrue(panel instanceof OverlayPermissionFragment);
        view(panel, R.id.button1).performClick();
        idle();
        Intent wizard = nextStarted(main, WizardActivity.class);
        assertNotNull(wizard);
        assertEquals(1, wizard.getIntExtra("skip", 0));
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.warning_holder));
    }

    @Test
    public void countLimitCleansTheOldestRecordingsNowAndShowsUsage() throws Exception {
        start(true);
        File dir = new File(AppPreferences.getInstance(app).getDefaultLocationFallback());
        long now = System.currentTimeMillis();
        File[] files = new File[12];
        for (int i = 0; i < 12; i++) {
            files[i] = MainScreenTest.recording(dir, "55501" + (10 + i), "inc", now - 3_600_000L * (12 - i));
            files[i].setLastModified(now - 3_600_000L * (12 - i));
        }
        MemorySettingsFragment m = open(R.id.button_memory_settings);
        ((CheckBox) view(m, R.id.memory_limit_check)).setChecked(true);
        view(m, R.id.ib1).performClick();
        ((SeekBar) view(m, R.id.seekbar)).setProgress(0);
        assertEquals("10", ((TextView) view(m, R.id.txt_desc1)).getText().toString());

        view(m, R.id.btn_cleanup).performClick();
        idle();
        int left = dir.list((d, name) -> !name.equals(".nomedia")).length;
        assertEquals(10, left);
        assertFalse(files[0].exists());
        assertTrue(files[11].exists());
        assertEquals("10", ((TextView) view(m, R.id.used_files)).getText().toString());
    }

    @Test
    public void cleanupEndingAfterTheUserLeftTheScreenStillRefreshesTheList() throws Exception {
        File dir = new File(AppPreferences.getInstance(app).getDefaultLocationFallback());
        long now = System.currentTimeMillis();
        File[] files = new File[12];
        for (int i = 0; i < 12; i++) files[i] = MainScreenTest.recording(dir, "55501" + (10 + i), "inc", now - 3_600_000L * (12 - i));
        start(true);
        MemorySettingsFragment m = open(R.id.button_memory_settings);
        ((CheckBox) view(m, R.id.memory_limit_check)).setChecked(true);
        view(m, R.id.ib1).performClick();
        ((SeekBar) view(m, R.id.seekbar)).setProgress(0);
        java.util.List<Runnable> queued = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        view(m, R.id.btn_cleanup).performClick();
        main.findViewById(R.id.button_home).performClick();
        idle();
        RecListFragment page = main.pagerAdapter.getPageFragment(main.viewPager, 0);
        assertTrue(MainScreenTest.positionOf(page, files[0]) >= 0);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        queued.get(0).run();
        idle();
        assertFalse(files[0].exists());
        assertEquals(-1, MainScreenTest.positionOf(page, files[0]));
    }

    @Test
    public void notificationScreenStoresSoundChoicesAndOpensTheChannelSettings() {
        start(true);
        NotificationSettingsFragment n = open(R.id.button_notification_settings);
        // channel_01 exists and is on, so the box shows it on.
        assertTrue(((CheckBox) view(n, R.id.notification_bar_check)).isChecked());
        ((CheckBox) view(n, R.id.play_sound_check)).setChecked(true);
        ((Spinner) view(n, R.id.sound_type_spinner)).setSelection(2);
        idle();
        ((SeekBar) view(n, R.id.seekBarVolume)).setProgress(80);
        ((CheckBox) view(n, R.id.show_after_call_notification_check)).setChecked(false);

        assertTrue(prefs().getBoolean("PREF_NOTIFY_SOUND", false));
        assertEquals(2, prefs().getInt("PREF_NOTIFY_SOUND_TYPE", 0));
        assertEquals(80, prefs().getInt("PREF_NOTIFY_SOUND_VOLUME", 0));
        assertFalse(AppPreferences.getInstance(app).isNotifyBarIconAfterCall());

        view(n, R.id.notification_bar_check).performClick();
        Intent channel = shadowOf(main).getNextStartedActivity();
        while (channel != null && !Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS.equals(channel.getAction())) {
            channel = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(channel);
        assertEquals("channel_01", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void shakeScreenStoresSwitchAndSensitivityAndShowsADetectedShake() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(true);
        ShakeSettingsFragment s = open(R.id.button_shake_settings);
        ((CheckBox) view(s, R.id.shake_check)).setChecked(true);
        ((SeekBar) view(s, R.id.seekBar1)).setProgress(5);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 12; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 20, 20})
                    .setTimestamp(i * 40_000_000L).build());
        }
        assertEquals(app.getString(R.string.shake_detected), ((Button) view(s, R.id.button_shake_me)).getText().toString());

        main.findViewById(R.id.button_home).performClick();
        idle();
        assertTrue(prefs().getBoolean("PREF_SHAKE_TO_RECORD", false));
        assertEquals(15, prefs().getInt("PREF_SHAKE_SENSITIVITY", 0));
    }

    @Test
    public void languageSwitchRecreatesInTheChosenLocaleAndKeepsItAtTheNextStart() {
        start(true);
        LanguageFragment l = open(R.id.button_language);
        view(l, R.id.btn8).performClick();
        idle();
        assertEquals(8, AppPreferences.getInstance(app).getCurrentLanguage());
        assertEquals("fr", Locale.getDefault().getLanguage());

        Locale.setDefault(Locale.US);
        CallRecorder again = Robolectric.buildActivity(CallRecorder.class).setup().get();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", again.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void pinScreenSetsAFourDigitPinAfterAMatchingConfirmationAndRemovesIt() {
        start(true);
        PinEntryFragment f = open(R.id.button_pin_code_protection);
        // The fingerprint reader stand-in reports no hardware, so the option is hidden.
        assertEquals(View.GONE, view(f, R.id.fingerprint_holder).getVisibility());
        ((CheckBox) view(f, R.id.pin_enable_check)).setChecked(true);
        ((EditText) view(f, R.id.pin)).setText("1234");
        ((EditText) view(f, R.id.pin_confirmation)).setText("1243");
        view(f, R.id.ok_button).performClick();
        assertFalse(PinLock.isPinLocked(app));

        ((EditText) view(f, R.id.pin_confirmation)).setText("1234");
        view(f, R.id.ok_button).performClick();
        idle();
        assertTrue(PinLock.isPinLocked(app));
        assertEquals("1234", PinLock.getStoredPin(app));
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.main_holder) instanceof PinEntryFragment);

        f = open(R.id.button_pin_code_protection);
        assertTrue(((CheckBox) view(f, R.id.pin_enable_check)).isChecked());
        ((CheckBox) view(f, R.id.pin_enable_check)).setChecked(false);
        assertFalse(PinLock.isPinLocked(app));
    }

    @Test
    public void reopenedAppIsBlockedUntilTheRightPinIsTyped() {
        PinLock.savePinLock(app, true, "1234");
        PinLock.setPinVerified(false);
        start(true);
        Intent lock = nextStarted(main, PinEntryDialog.class);
        assertNotNull(lock);
        assertTrue(main.isFinishing());

        PinEntryDialog dialog = Robolectric.buildActivity(PinEntryDialog.class, lock).setup().get();
        ((EditText) dialog.findViewById(R.id.pin)).setText("0000");
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isFinishing());
        assertEquals(app.getString(R.string.pin_wrong), ((TextView) dialog.findViewById(R.id.pin_message)).getText().toString());
        assertTrue(PinLock.shouldShowPinLock(app));

        ((EditText) dialog.findViewById(R.id.pin)).setText("1234");
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(dialog.isFinishing());
        assertNotNull(nextStarted(dialog, CallRecorder.class));
        assertFalse(PinLock.shouldShowPinLock(app));
    }

    @Test
    public void termsComeFirstOnAFreshInstallAndOnlyBothBoxesLetTheAppGoOn() {
        start(false);
        ShadowActivity.IntentForResult terms;
        do {
            terms = shadowOf(main).getNextStartedActivityForResult();
        } while (terms != null && !terms.intent.getComponent().getClassName().equals(TermsActivity.class.getName()));
        assertNotNull(terms);
        assertEquals(TermsActivity.requestCode, terms.requestCode);

        TermsActivity screen = Robolectric.buildActivity(TermsActivity.class, terms.intent).setup().get();
        Button go = screen.findViewById(R.id.continue_btn);
        assertFalse(go.isEnabled());
        screen.findViewById(R.id.tos_checkbox).performClick();
        assertFalse(go.isEnabled());
        screen.findViewById(R.id.legal_checkbox).performClick();
        assertTrue(go.isEnabled());
        go.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // A decline shows the terms again; an OK stores the acceptance.
        shadowOf(main).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
        assertEquals(TermsActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(AppPreferences.getInstance(app).isTermsAccepted());
        shadowOf(main).receiveResult(terms.intent, Activity.RESULT_OK, null);
        assertTrue(AppPreferences.getInstance(app).isTermsAccepted());
    }

    @Test
    public void deniedPermissionDialogRetryAsksAgain() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        AppPreferences.getInstance(app).setTermsAccepted(true);
        android.content.pm.PermissionInfo info = new android.content.pm.PermissionInfo();
        info.name = android.Manifest.permission.READ_CONTACTS;
        info.nonLocalizedLabel = "read your contacts";
        info.nonLocalizedDescription = "Allows the app to read your contacts.";
        shadowOf(app.getPackageManager()).addPermissionInfo(info);
        main = Robolectric.buildActivity(CallRecorder.class).setup().get();
        Intent dexterIntent = nextStarted(main, DexterActivity.class);
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, dexterIntent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();

        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("loading");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void privateCallsPanelShowsWithPermissionsAndItsCloseIsForGood() {
        grantOverlayAndAccessibility();
        start(true);
        Fragment panel = main.getSupportFragmentManager().findFragmentById(R.id.warning_holder);
        assertTrue(panel instanceof PrivateCallsInfoFragment);
        view(panel, R.id.close).performClick();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.warning_holder));
        CallRecorder again = Robolectric.buildActivity(CallRecorder.class).setup().get();
        idle();
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.warning_holder));
    }

    @Test
    public void euUserGetsTheGdprFlagAndTheAdSettingsButton() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("fr");
        start(true);
        assertTrue(prefs().getBoolean("PREF_GDPR_SHOULD_CHECK", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_ad_settings).getVisibility());
    }

    @Test
    public void wizardFromTheSettingsWarningWalksItsPagesToThePermissionPage() {
        ShadowSettings.setCanDrawOverlays(false);
        start(true);
        RecordSettingsFragment s = open(R.id.button_settings);
        assertEquals(View.VISIBLE, view(s, R.id.warning_container).getVisibility());
        assertFalse(view(s, R.id.recording_check).isEnabled());
        view(s, R.id.button1).performClick();
        idle();
        Intent intent = nextStarted(main, WizardActivity.class);
        assertNotNull(intent);

        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class, intent).setup();
        WizardActivity wizard = controller.get();
        idle();
        ViewPager pager = wizard.findViewById(R.id.wizard_pager);
        Button next = wizard.findViewById(R.id.wizard_next);
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        idle();
        next.performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        Button grant = wizard.findViewById(R.id.wizard_grant);
        assertEquals(View.VISIBLE, grant.getVisibility());
        while (shadowOf(wizard).getNextStartedActivity() != null) { }
        grant.performClick();
        Intent hint = shadowOf(wizard).getNextStartedActivity();
        assertEquals(WizardOverlayActivity.class.getName(), hint.getComponent().getClassName());
        assertEquals(1, hint.getIntExtra("step", 0));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(wizard).getNextStartedActivity().getAction());

        // Back from the system screen with both permissions: page 4 turns recording on.
        grantOverlayAndAccessibility();
        controller.pause().resume();
        idle();
        CheckBox recType = wizard.findViewById(R.id.rec_type_check);
        assertTrue(recType.isEnabled());
        assertTrue(AppPreferences.getInstance(app).isRecordCalls());
        assertEquals(View.GONE, grant.getVisibility());
        // Turned off by the user, recording stays off when the page comes back.
        recType.performClick();
        controller.pause().resume();
        idle();
        assertFalse(recType.isChecked());
        assertFalse(AppPreferences.getInstance(app).isRecordCalls());
        next.performClick();
        assertTrue(wizard.isFinishing());
    }

    // The terms page of the wizard holds Next until both boxes are ticked.
    @Test
    public void wizardTermsPageHoldsNextUntilBothBoxes() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        idle();
        Button next = wizard.findViewById(R.id.wizard_next);
        assertFalse(next.isEnabled());
        wizard.findViewById(R.id.tos_checkbox).performClick();
        assertFalse(next.isEnabled());
        wizard.findViewById(R.id.legal_checkbox).performClick();
        assertTrue(next.isEnabled());
        assertTrue(AppPreferences.getInstance(app).isTermsAccepted());
    }
}
