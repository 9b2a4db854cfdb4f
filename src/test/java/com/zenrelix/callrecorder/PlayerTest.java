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
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calldorado.Calldorado;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The player: a recording made by the app, opened as its list row opens it; and the
 * after-call card.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    private File recording;
    private CallRecord record;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CallRecorder.class, "instance", null); // no main screen yet
        // A 3-second call recorded by the app, as RecordService makes it.
        FileOperations ops = new FileOperations(app);
        ops.setCallDirection("+15551234", "inc", 0, 0);
        recording = ops.createRecordFile("+15551234");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[4000]);
        }
        ops.finishRecording();
        // The recorder times a call by the wall clock; this call lasted 3 s.
        CallDataStore.getInstance().saveDuration(app, recording.getAbsolutePath(), "3");
        record = CallDataStore.getInstance().loadRecordInfo(recording.getAbsolutePath(), recording);
        media(recording, 3000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void media(File file, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    /** The intent a tap on the recording's list row sends (RecListFragment). */
    private Intent rowIntent(File file) {
        CallRecord sound = CallDataStore.getInstance().loadRecordInfo(file.getAbsolutePath(), file);
        Intent i = new Intent(app, CallPlayer.class);
        i.setData(Uri.fromFile(file));
        i.putExtra("date", new Date(Long.parseLong(sound.date)).toLocaleString());
        i.putExtra("phone", sound.name);
        i.putExtra("name", sound.extra);
        i.putExtra("intduration", sound.location);
        i.putExtra("filename", sound.subtitle);
        i.putExtra("ct", sound.number);
        i.putExtra("size", "" + sound.priority);
        i.putExtra("fullpath", file.getAbsolutePath());
        i.putExtra("folder", file.getParent());
        return i;
    }

    /** Taps the recording's row in the All calls list of the main screen. */
    private Intent tapRow(File file) {
        new MainScreenTest().setUp(); // the main screen's process state at a cold start
        shadowOf(app).grantPermissions(MainScreenTest.PERMISSIONS);
        AppPreferences.getInstance(app).setTermsAccepted(true);
        // The app ran before this call, so its lists were converted on that first start.
        AppPreferences.getInstance(app).setMainListConverted(true);
        CallRecorder main = Robolectric.buildActivity(CallRecorder.class).setup().get();
        MainScreenTest.waitFor(() -> main.pagerAdapter != null
                && main.pagerAdapter.getPageFragment(main.viewPager, 0) != null
                && main.pagerAdapter.getPageFragment(main.viewPager, 0).adapter != null);
        RecListFragment all = main.pagerAdapter.getPageFragment(main.viewPager, 0);
        int pos = MainScreenTest.positionOf(all, file);
        all.listView.performItemClick(MainScreenTest.row(all.listView, pos), pos, pos);
        Intent i;
        do {
            i = shadowOf(main).getNextStartedActivity();
        } while (!CallPlayer.class.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    private ActivityController<CallPlayer> open(Intent intent) {
        ActivityController<CallPlayer> c = Robolectric.buildActivity(CallPlayer.class, intent).setup();
        idle(20); // prepared and started
        return c;
    }

    private static void click(CallPlayer p, int id) {
        p.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays with the position moving, to the end.
    @Test
    public void playsToTheEndWithThePositionMoving() {
        CallPlayer p = open(tapRow(recording)).get();
        SeekBar bar = p.findViewById(R.id.seekBarPlay);
        assertEquals("3", record.location);
        assertEquals(3000, bar.getMax());
        assertEquals("00:03", ((TextView) p.findViewById(R.id.total_time)).getText().toString());
        assertTrue(p.mediaPlayer.isPlaying());

        idle(1500);
        assertTrue(bar.getProgress() >= 1400);
        assertEquals("00:01", ((TextView) p.findViewById(R.id.current_time)).getText().toString());

        idle(2000);
        assertFalse(p.mediaPlayer.isPlaying());
        assertEquals(0, bar.getProgress());
        assertFalse(p.playerError);
    }

    // The path comes percent-encoded from the Uri; a non-Latin file name still opens.
    @Test
    public void nonLatinFileNameIsDecodedBeforeOpening() {
        File renamed = new File(recording.getParent(), "Zoë_Šimić.mp3");
        assertTrue(recording.renameTo(renamed));
        media(renamed, 3000);
        CallPlayer p = open(rowIntent(renamed)).get();
        assertFalse(p.playerError);
        assertTrue(p.mediaPlayer.isPlaying());
    }

    // The route switches and playback goes on from the same place; the volume is
    // kept per route and comes back on the next opening.
    @Test
    public void earpieceCarriesOnAndVolumeIsKeptPerRoute() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        CallPlayer p = open(rowIntent(recording)).get();
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(p.mediaPlayer).getTheAudioStreamType());
        ((SeekBar) p.findViewById(R.id.seekBarVolume)).setProgress(80);
        idle(1000);

        click(p, R.id.menu_speaker);
        idle(20);
        assertFalse(AppPreferences.getInstance().isPlaybackSpeaker());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(p.mediaPlayer).getTheAudioStreamType());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(p.mediaPlayer.isPlaying());
        assertTrue(p.mediaPlayer.getCurrentPosition() >= 1000);
        SeekBar volume = p.findViewById(R.id.seekBarVolume);
        assertEquals(50, volume.getProgress());
        volume.setProgress(volume.getMax()); // the top step is full gain, not infinite
        assertEquals(1f, shadowOf(p.mediaPlayer).getLeftVolume(), 0.001);
        volume.setProgress(20);
        assertEquals(1 - Math.log(80) / Math.log(100), shadowOf(p.mediaPlayer).getLeftVolume(), 0.001);

        p.finish();
        CallPlayer again = open(rowIntent(recording)).get();
        assertEquals(20, ((SeekBar) again.findViewById(R.id.seekBarVolume)).getProgress());
        assertEquals(80, AppPreferences.getInstance().getPlaybackVolumeLevel());
        assertEquals(1 - Math.log(80) / Math.log(100), shadowOf(again.mediaPlayer).getLeftVolume(), 0.001);
    }

    // Favourite moves the file (with its record and note) to the Favorites folder and back.
    @Test
    public void favouriteMovesTheFileToFavoritesAndBack() {
        CallDataStore.getInstance().saveNote(recording.getAbsolutePath(), "call the bank");
        ActivityController<CallPlayer> c = open(rowIntent(recording));
        click(c.get(), R.id.menu_favorites);
        c.pause().stop().destroy();

        File favorite = new File(AppPreferences.getInstance(app).getFavoritesLocationFallback(), recording.getName());
        assertTrue(favorite.exists());
        assertFalse(recording.exists());
        assertEquals("call the bank", CallDataStore.getInstance().getNote(favorite.getAbsolutePath()));
        assertEquals("+15551234", CallDataStore.getInstance().loadRecordInfo(favorite.getAbsolutePath(), favorite).name);

        media(favorite, 3000);
        c = open(rowIntent(favorite));
        click(c.get(), R.id.menu_favorites);
        c.pause().stop().destroy();
        assertTrue(recording.exists());
        assertFalse(favorite.exists());
    }

    // Opened from a notification with no main screen alive, delete removes file and record and
    // closes the player.
    @Test
    public void deleteFromNotificationWithoutMainScreen() {
        Intent intent = rowIntent(recording).putExtra("fromnotification", true);
        CallPlayer p = open(intent).get();
        click(p, R.id.menu_delete);
        assertFalse(recording.exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("rec_" + recording.getAbsolutePath()));
        assertTrue(p.isFinishing());
    }

    // Share hands a content URI of the file to the chooser; note saves the text.
    @Test
    public void shareAndNote() {
        CallPlayer p = open(rowIntent(recording)).get();
        click(p, R.id.menu_share);
        Intent chooser = shadowOf(p).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", streams.get(0).getScheme());
        assertEquals("com.zenrelix.callrecorder.fileprovider", streams.get(0).getAuthority());

        click(p, R.id.menu_note);
        Intent note = shadowOf(p).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), note.getComponent().getClassName());
        NewNoteActivity n = Robolectric.buildActivity(NewNoteActivity.class, note).setup().get();
        assertFalse(n.findViewById(R.id.edit_filename).isEnabled());
        ((EditText) n.findViewById(R.id.edit_note)).setText("ask about the invoice");
        n.findViewById(R.id.ok_button).performClick();
        assertTrue(n.isFinishing());
        assertEquals("ask about the invoice", CallDataStore.getInstance().getNote(recording.getAbsolutePath()));
    }

    // On the first day after install, the third playback to the end asks for a rating;
    // for a non-premium user past the install delay, the player shows the native ad.
    @Test
    public void ratingPromptAndNativeAd() {
        for (int i = 0; i < 2; i++) {
            open(rowIntent(recording));
            idle(3500);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        open(rowIntent(recording));
        idle(3500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(app.getSharedPreferences(Consts.APP_RATER_PREF, 0).getBoolean(Consts.DONT_SHOW_AGAIN, false));

        app.getSharedPreferences("period_interstitial_data", 0).edit()
                .putLong("instaled_date_key", System.currentTimeMillis() - 2 * 86400000L).commit();
        CallPlayer p = open(rowIntent(recording).putExtra("fromnotification", true)).get();
        idle(300);
        RelativeLayout holder = p.findViewById(R.id.player_ad_holder);
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) instanceof NativeAdView);
    }

    // With a PIN set and not yet entered, the player and the note screen give way to the
    // PIN screen.
    @Test
    public void pinLockReplacesPlayerAndNoteScreen() {
        PinLock.savePinLock(app, true, "1234");
        PinLock.setPinVerified(false);
        CallPlayer p = Robolectric.buildActivity(CallPlayer.class, rowIntent(recording)).setup().get();
        assertEquals(PinEntryDialog.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());

        Intent note = new Intent(app, NewNoteActivity.class)
                .putExtra("file", recording.getAbsolutePath()).putExtra("name", recording.getName());
        NewNoteActivity n = Robolectric.buildActivity(NewNoteActivity.class, note).setup().get();
        assertTrue(n.isFinishing());
    }

    private Activity showCard(AftercallCustomView view) {
        // As CallStateListener does at the end of a call; the stand-in holds the card.
        Calldorado.k(app, view);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(Calldorado.getAftercallCustomView().getRootView());
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    // The after-call card of the recorded call is laid out; play, note, contact
    // and favourite act on the recording.
    @Test
    public void afterCallCardActsOnTheRecording() {
        Activity host = showCard(new AftercallCustomView(app, FileOperations.fillRecordingDetails(record), false));
        assertTrue(host.findViewById(R.id.btn_play).isShown());
        assertTrue(host.findViewById(R.id.ll_select_contact).isShown());

        host.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(host).getNextStartedActivity();
        assertEquals(Uri.fromFile(recording), play.getData());
        assertTrue(open(play).get().mediaPlayer.isPlaying());

        host.findViewById(R.id.btn_new_note).performClick();
        Intent note = shadowOf(host).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(recording.getAbsolutePath(), note.getStringExtra("file"));
        host.findViewById(R.id.btn_select_contact).performClick();
        Intent contact = shadowOf(host).getNextStartedActivity();
        assertEquals(SelectContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(recording.getAbsolutePath(), contact.getStringExtra("file"));

        host.findViewById(R.id.btn_favorites).performClick();
        assertTrue(new File(AppPreferences.getInstance(app).getFavoritesLocationFallback(), recording.getName()).exists());
        assertFalse(recording.exists());
        assertTrue(host.isFinishing());
    }

    // With recording off, the card offers the switch; it turns recording on.
    @Test
    public void afterCallCardSwitchTurnsRecordingOn() {
        AppPreferences.getInstance(app).setRecordCalls(false);
        Activity host = showCard(new AftercallCustomView(app, null, false));
        CheckBox box = host.findViewById(R.id.recording_check);
        box.performClick();
        assertTrue(AppPreferences.getInstance(app).isRecordCalls());
    }
}
