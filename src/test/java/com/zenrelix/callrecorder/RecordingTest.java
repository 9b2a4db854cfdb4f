package com.zenrelix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import de.sciss.jump3r.lowlevel.LameDecoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Calls recorded from the phone-state broadcasts and what follows a call. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<RecordService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A new process for each test: the call listener and its call state start afresh.
        CallBroadcastReceiver.listener = null;
        CallStateListener.inCall = false;
        CallStateListener.recordingStarted = false;
        CallStateListener.currentRecord = null;
        // The microphone: a 440 Hz tone (amplitude 1000) delivered in real time, 10 ms per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                int count = Math.min(size, 160);
                for (int i = 0; i < count; i++, n++) buf[off + i] = (short) (1000 * Math.sin(n * 0.3));
                try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
                return count;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android creates RecordService when the call listener binds to it. */
    private void recordServiceAnswersBind() {
        service = Robolectric.buildService(RecordService.class).create();
        Intent bind = new Intent(app, RecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RecordService.class), service.get().onBind(bind));
    }

    private void answerIncomingCall() {
        recordServiceAnswersBind();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
    }

    /** Talk, hang up; the listener stops RecordService and Android destroys it. */
    private void talkAndHangUp() throws InterruptedException {
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(RecordService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
    }

    private File allCalls() {
        return new File(AppPreferences.getInstance(app).getDefaultLocationFallback());
    }

    private File onlyRecording(String extension) {
        File[] files = allCalls().listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("CALLX_") && files[0].getName().endsWith(extension));
        return files[0];
    }

    private static int le(byte[] b, int at, int bytes) {
        int v = 0;
        for (int i = bytes - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xff);
        return bytes == 2 ? (short) v : v;
    }

    private static int peak(byte[] pcm, int from) {
        int peak = 0;
        for (int i = from; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs(le(pcm, i, 2)));
        return peak;
    }

    /** The recording settings screen, opened from the main screen's drawer after the setup. */
    private static RecordSettingsFragment recordSettingsScreen() throws Exception {
        SettingsTest settings = new SettingsTest();
        settings.setUp();
        settings.grantOverlayAndAccessibility();
        settings.start(true);
        return settings.open(R.id.button_settings);
    }

    /**
     * Picks the audio format by its label on the recording settings screen, as a user does; the
     * welcome recording of the main screen's first start is then removed from the folder.
     */
    private void chooseAudioFormat(String label) throws Exception {
        Spinner formats = SettingsTest.view(recordSettingsScreen(), R.id.audio_format_spinner);
        for (int i = 0; i < formats.getCount(); i++) {
            if (label.equals(formats.getItemAtPosition(i).toString())) formats.setSelection(i);
        }
        SettingsTest.idle();
        for (File f : allCalls().listFiles()) f.delete();
    }

    // The broadcasts of an answered call leave a WAV of the audio.
    @Test
    public void answeredCallIsRecordedToWavInAllCallsWithItsRecord() throws Exception {
        prefs.edit().putInt("PREF_QUALITY_LEVEL", 0).commit();
        chooseAudioFormat("WAV");
        answerIncomingCall();
        Notification inCall = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(inCall);
        assertEquals("channel_01", inCall.getChannelId());
        talkAndHangUp();

        File wav = onlyRecording(".wav");
        byte[] b = Files.readAllBytes(wav.toPath());
        assertEquals("RIFFWAVE", new String(b, 0, 4) + new String(b, 8, 4));
        assertEquals(8000, le(b, 24, 4));
        assertEquals(b.length - 44, le(b, 40, 4));
        assertTrue(b.length > 44 + 2000);
        assertTrue(peak(b, 44) > 900 && peak(b, 44) <= 1000);
        CallRecord record = CallDataStore.getInstance().loadRecordInfo(wav.getAbsolutePath(), wav);
        assertEquals("WAV", record.tag);
        assertEquals("inc", record.number);
        assertEquals(b.length, record.priority);
        assertEquals("Private", record.name);
    }

    // MP3 chosen: the LAME stand-in writes MP3 that a decoder reads back; gain applied.
    @Test
    public void mp3FormatWritesMpegFramesAndGainRaisesTheLevel() throws Exception {
        prefs.edit().putInt("PREF_QUALITY_LEVEL", 2).commit();
        chooseAudioFormat("MP3");
        answerIncomingCall();
        talkAndHangUp();
        byte[] mp3 = Files.readAllBytes(onlyRecording(".mp3").toPath());
        assertTrue((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0); // MPEG frame sync, not RIFF
        LameDecoder decoder = new LameDecoder(onlyRecording(".mp3").getAbsolutePath());
        ByteBuffer pcm = ByteBuffer.allocate(1152 * 4);
        int decodedPeak = 0;
        for (int i = 0; i < 8; i++) {
            decoder.decode(pcm, true);
            decodedPeak = Math.max(decodedPeak, peak(pcm.array(), 0));
        }
        decoder.close();
        assertTrue("decoded peak " + decodedPeak, decodedPeak > 700 && decodedPeak < 1300);

        for (File f : allCalls().listFiles()) f.delete();
        prefs.edit().putInt("PREF_AUDIO_FORMAT", 1).putInt("PREF_QUALITY_LEVEL", 0)
                .putBoolean("USE_AUDIO_GAIN", true).putInt("AUDIO_GAIN_LEVEL", 10).commit();
        answerIncomingCall();
        talkAndHangUp();
        int peak = peak(Files.readAllBytes(onlyRecording(".wav").toPath()), 44);
        assertTrue("peak " + peak, peak > 1800 && peak <= 2000);
    }

    // With recording off, a call leaves no file and starts no recorder.
    @Test
    public void recordingOffMakesNoFile() throws Exception {
        AppPreferences.getInstance(app).setRecordCalls(false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        File[] files = allCalls().listFiles();
        assertTrue(files == null || files.length == 0);
    }

    private List<View> windowViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    // A recorder that delivers no audio leaves no file, count or notification.
    @Test
    public void callWithoutAudioLeavesNoFile() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                return 0;
            }
        });
        prefs.edit().putInt("PREF_AUDIO_FORMAT", 1).commit();
        answerIncomingCall();
        talkAndHangUp();
        assertEquals(0, allCalls().listFiles().length);
        assertEquals(0, AppPreferences.getInstance(app).getNewRecordingsCount());
    }

    private View waitForWidget() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<View> views = windowViews();
            if (!views.isEmpty()) return views.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no record widget");
    }

    // Not recorded automatically: the floating button starts the recording.
    @Test
    public void floatingButtonStartsRecordingDuringTheCall() throws Exception {
        AppPreferences.getInstance(app).setRecordCalls(false);
        answerIncomingCall();
        View widget = waitForWidget();
        widget.findViewById(R.id.widgetbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        talkAndHangUp();
        assertTrue(windowViews().isEmpty());
        assertTrue(onlyRecording("").length() > 1000);
    }

    // Shaking the phone during the call starts the recording.
    @Test
    public void shakeStartsRecordingWhenShakeToRecordIsOn() throws Exception {
        AppPreferences.getInstance(app).setRecordCalls(false);
        prefs.edit().putBoolean("PREF_SHAKE_TO_RECORD", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        answerIncomingCall();
        for (int i = 0; i < 8; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L).setValues(new float[]{20f, 0f, 9.8f}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
        talkAndHangUp();
        assertTrue(onlyRecording("").length() > 1000);
    }

    // The start sound plays (a premium feature: only test code makes it paid).
    @Test
    public void startSoundPlaysWhenOnAndPaid() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        prefs.edit().putBoolean("PREF_NOTIFY_SOUND", true).putInt("PREF_NOTIFY_SOUND_TYPE", 1)
                .putInt("PREF_NOTIFY_SOUND_VOLUME", 80).commit();
        answerIncomingCall();
        assertTrue(players.isEmpty()); // unpaid: no sound
        talkAndHangUp();

        AppPreferences.getInstance(app).setPremium(true);
        answerIncomingCall();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(0.8f, players.get(0).getLeftVolume(), 0.001f);
        talkAndHangUp();
    }

    // With the hang-up box ticked on the recording settings screen, two
    // volume-down presses within a second ask the caller-ID SDK to hang up; unticked, they don't.
    @Test
    @Config(shadows = CountingTelecom.class)
    public void doubleVolumeDownHangsUpOnlyWithTheBoxTicked() throws Exception {
        CountingTelecom.ended = 0;
        AccessibilityKeyService keys = Robolectric.setupService(AccessibilityKeyService.class);
        pressVolumeDownTwice(keys);
        assertEquals(0, CountingTelecom.ended); // off until the box is ticked

        CheckBox box = SettingsTest.view(recordSettingsScreen(), R.id.hotkey_check);
        box.performClick();
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, CountingTelecom.ended);
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, CountingTelecom.ended);

        box.performClick();
        pressVolumeDownTwice(keys);
        assertEquals(1, CountingTelecom.ended);
        // The service started anew reads the stored setting.
        pressVolumeDownTwice(Robolectric.setupService(AccessibilityKeyService.class));
        assertEquals(1, CountingTelecom.ended);
    }

    private static void pressVolumeDownTwice(AccessibilityKeyService keys) {
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    /** Android's TelecomManager, counting the calls it is asked to end. */
    @Implements(TelecomManager.class)
    public static class CountingTelecom extends ShadowTelecomManager {
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    // At boot the caller-ID service is started in the foreground.
    @Test
    public void bootStartsCallerIdService() {
        ServiceController<CallerIdService> callerId = Robolectric.buildService(CallerIdService.class).create();
        Intent bind = new Intent(app, CallerIdService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CallerIdService.class), callerId.get().onBind(bind));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallerIdService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(callerId.get()).getLastForegroundNotification());
    }

    private Notification waitForNotification(int id) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(nm).getNotification(id);
            if (n != null) return n;
            Thread.sleep(10);
        }
        return null;
    }

    // After a recorded call: notification with Play and Share, count; cleared on opening.
    @Test
    public void newRecordingNotificationPlaysTheFileAndCountClearsOnOpen() throws Exception {
        prefs.edit().putInt("PREF_AUDIO_FORMAT", 1).commit();
        answerIncomingCall();
        talkAndHangUp();
        File wav = onlyRecording(".wav");
        Notification n = waitForNotification(3);
        assertNotNull(n);
        assertEquals("channel_02", n.getChannelId());
        assertEquals(2, n.actions.length);
        assertEquals(1, AppPreferences.getInstance(app).getNewRecordingsCount());

        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(CallPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(wav.getName(), play.getStringExtra("filename"));
        assertEquals(wav.getAbsolutePath(), play.getStringExtra("fullpath"));
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallRecorder.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildActivity(CallRecorder.class).setup();
        assertEquals(0, AppPreferences.getInstance(app).getNewRecordingsCount());
    }

    // The channels exist from the app's start; dismissing a status notification is seen.
    @Test
    public void statusNotificationOnItsChannelAndItsDismissal() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : new String[]{"channel_01", "channel_02", "channel_03", "channel_04", "channel_05"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }
        AppPreferences.getInstance(app).setNewRecordingsCount(4);
        RecordingNotifier.showRecordingNotification(app, 4, "Dropbox is not linked");
        Notification n = shadowOf(nm).getNotification(4);
        assertEquals("channel_03", n.getChannelId());
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppPreferences.getInstance(app).getNewRecordingsCount());
    }

    // With a limit of 10 recordings, the oldest beyond it go after the next call.
    @Test
    public void countLimitDeletesOldestRecordingsAfterACall() throws Exception {
        prefs.edit().putInt("PREF_AUDIO_FORMAT", 1).putBoolean("USE_MEMORY_LIMIT", true)
                .putInt("MEMORY_LIMIT_TYPE", 1).putInt("FILE_NUMBER_LIMIT_OPTION", 0).commit();
        allCalls().mkdirs();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 11; i++) {
            File old = new File(allCalls(), "CALLX_old_" + i + ".wav");
            Files.write(old.toPath(), new byte[100]);
            old.setLastModified(now - i * 3_600_000L);
        }
        answerIncomingCall();
        talkAndHangUp();
        assertEquals(10, allCalls().listFiles().length);
        assertFalse(new File(allCalls(), "CALLX_old_11.wav").exists());
        assertFalse(new File(allCalls(), "CALLX_old_10.wav").exists());
        assertTrue(new File(allCalls(), "CALLX_old_9.wav").exists());
    }

    // The services' local broadcasts reach the screens' handlers with the codes they compare.
    @Test
    public void localBroadcastsReachHandlersWithTheComparedCodes() {
        List<int[]> got = new ArrayList<>();
        ProgressListener screen = (what, arg1, arg2) -> got.add(new int[]{what, arg1, arg2});
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(new FinishBroadcastReceiver(new MessageHandler(screen)),
                new android.content.IntentFilter(Constants.ACTION_REFRESH_LIST));
        lbm.registerReceiver(new MessageBroadcastReceiver(new MessageHandler(screen)),
                new android.content.IntentFilter(AppConstants.nativeAdsLoadedAction));
        lbm.sendBroadcast(new Intent(AppConstants.purchaseIntentAction).putExtra("payment_status_change", 1));
        lbm.sendBroadcast(new Intent(AppConstants.nativeAdsLoadedAction).putExtra("ad_status_change", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.STATUS_PREMIUM_UPGRADED, got.get(0)[0]);
        assertEquals(Constants.STATUS_NATIVE_ADS_LOADED, got.get(1)[0]);
    }
}
