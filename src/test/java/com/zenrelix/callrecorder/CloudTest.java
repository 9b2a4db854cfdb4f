package com.zenrelix.callrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import localserver.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Dropbox and Google Drive, against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private Application app;
    private LocalCloudServer server;
    private ActivityController<CallRecorder> controller;
    private CallRecorder main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new MainScreenTest().setUp(); // the main screen's process-wide state, as at a cold start
        DropboxService.alreadyRunning = false;
        GoogleDriveService.running = false;
        server = new LocalCloudServer(Files.createTempDirectory("cloud").toFile());
        server.pointAppAt(app);
        AppPreferences.getInstance(app).disableGdriveRestApiFirstTime();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    CallRecorder start() {
        shadowOf(app).grantPermissions(MainScreenTest.PERMISSIONS);
        AppPreferences.getInstance(app).setTermsAccepted(true);
        controller = Robolectric.buildActivity(CallRecorder.class).setup();
        main = controller.get();
        MainScreenTest.waitFor(() -> page(0) != null && page(0).adapter != null && page(1) != null && page(1).adapter != null);
        return main;
    }

    RecListFragment page(int index) {
        return main.pagerAdapter == null ? null : main.pagerAdapter.getPageFragment(main.viewPager, index);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    File allCalls() { return new File(AppPreferences.getInstance(app).getDefaultLocationFallback()); }

    File favorites() { return new File(AppPreferences.getInstance(app).getFavoritesLocationFallback()); }

    Fragment open(int drawerButton) {
        main.findViewById(drawerButton).performClick();
        SettingsTest.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_holder);
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        SettingsTest.idle();
    }

    /** A recording in all calls with content of the given size; shown in the list once started. */
    File recording(int size) throws Exception {
        File f = MainScreenTest.recording(allCalls(), "5550101", "inc", System.currentTimeMillis() - 60_000);
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return f;
    }

    /** Long-presses the file's row on a list page and taps an action of the action bar. */
    void act(File file, int index, int action) {
        MainScreenTest.waitFor(() -> MainScreenTest.positionOf(page(index), file) >= 0);
        RecListFragment p = page(index);
        int pos = MainScreenTest.positionOf(p, file);
        p.listView.getOnItemLongClickListener().onItemLongClick(p.listView, MainScreenTest.row(p.listView, pos), pos, pos);
        SettingsTest.idle();
        main.getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment").getView().findViewById(action).performClick();
        SettingsTest.idle();
    }

    void dropboxLinked() {
        AppPreferences p = AppPreferences.getInstance(app);
        p.setDropboxAccessToken("token-1");
        p.setDropboxLinked(true);
        p.setDropboxTokenConverted(true);
        p.setCloudProviderId(AppConstants.providerNone);
    }

    /** Runs the queued Dropbox work, as the job system would. */
    void runDropbox() {
        Robolectric.setupService(DropboxService.class).onHandleWork(new Intent());
        SettingsTest.idle();
    }

    /** Runs GoogleDriveService once runThisService asked for it, until its run ends. */
    void runDrive() {
        MainScreenTest.waitFor(() -> GoogleDriveService.running);
        Robolectric.setupService(GoogleDriveService.class).onStartCommand(null, 0, 1);
        waitLong(() -> !GoogleDriveService.running);
    }

    static void waitLong(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            SettingsTest.idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    boolean jobScheduled() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1014) != null;
    }

    void signInToGoogle() {
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent());
        AppPreferences.getInstance(app).setGdriveLinked(true);
        AppPreferences.getInstance(app).setCloudProviderId(AppConstants.providerGdrive);
    }

    @Test
    public void dropboxScreenLinksSetsOptionsAndUnlinks() {
        start();
        Fragment s = open(R.id.button_dropbox);
        assertTrue(s instanceof DropboxSettingsFragment);
        click(s, R.id.btn_link);
        controller.pause().resume();
        SettingsTest.idle();
        AppPreferences p = AppPreferences.getInstance(app);
        assertTrue(p.isDropboxLinked());
        assertTrue(p.getDropboxAccessToken().length() > 0);
        assertEquals(View.GONE, s.getView().findViewById(R.id.btn_link_holder).getVisibility());
        assertEquals(View.VISIBLE, s.getView().findViewById(R.id.btn_unlink).getVisibility());

        ((CheckBox) s.getView().findViewById(R.id.dropbox_sync_favorites)).setChecked(true);
        ((CheckBox) s.getView().findViewById(R.id.dropbox_copy_check)).setChecked(true);
        assertEquals(AppConstants.dropboxSyncFavorites, prefs().getInt("PREF_DROPBOX_OPTION_TYPE", 0));
        assertTrue(prefs().getBoolean("PREF_DROPBOX_LEAVE_COPY", false));
        click(s, R.id.btn_default_provider);
        assertEquals(AppConstants.providerGdrive, p.getCloudProviderId());

        click(s, R.id.btn_unlink);
        assertFalse(p.isDropboxLinked());
        assertEquals("", p.getDropboxAccessToken());
        assertEquals(View.VISIBLE, s.getView().findViewById(R.id.btn_link_holder).getVisibility());
    }

    @Test
    public void dropboxUploadsTheQueuedRecordingThenMirrorsMoveAndDelete() throws Exception {
        dropboxLinked();
        File a = recording(3000);
        byte[] data = Files.readAllBytes(a.toPath());
        start();
        act(a, 0, R.id.btn_cloud);
        runDropbox();
        assertArrayEquals(data, Files.readAllBytes(server.dropboxFile("/allcalls/" + a.getName()).toPath()));
        assertEquals(FileOperations.STATUS_UPLOADED, CallDataStore.getInstance().loadRecordInfo(a.getAbsolutePath(), a).count);

        act(a, 0, R.id.btn_favorites);
        File remote = server.dropboxFile("/favorites/" + a.getName());
        MainScreenTest.waitFor(remote::exists);
        assertFalse(server.dropboxFile("/allcalls/" + a.getName()).exists());
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));

        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        SettingsTest.idle();
        act(new File(favorites(), a.getName()), 1, R.id.btn_delete);
        MainScreenTest.waitFor(() -> !remote.exists());
    }

    // A refused token
    @Test
    public void refusedDropboxTokenUnlinksAndPostsNotLinked() throws Exception {
        dropboxLinked();
        File a = recording(1000);
        start();
        server.setRefuseDropboxTokens(true);
        act(a, 0, R.id.btn_cloud);
        runDropbox();
        AppPreferences p = AppPreferences.getInstance(app);
        assertFalse(p.isDropboxLinked());
        assertTrue(p.isDropboxTokenError());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(4));
        assertFalse(server.dropboxFile("/allcalls/" + a.getName()).exists());
    }

    @Test
    public void legacyDropboxTokenIsMigratedAtStart() {
        AppPreferences.getInstance(app).setDropboxLinked(true);
        app.getSharedPreferences("dropbox-credentials", 0).edit()
                .putString("accounts", "[{\"userToken\":\"|oa2|legacy-token\"}]").commit();
        start();
        MainScreenTest.waitFor(() -> AppPreferences.getInstance(app).isDropboxTokenConverted());
        assertEquals("legacy-token", AppPreferences.getInstance(app).getDropboxAccessToken());
    }

    // The hourly job follows the link and auto-sync.
    @Test
    public void driveScreenSignsInSchedulesTheSyncJobAndUnlinks() {
        start();
        Fragment s = open(R.id.button_googledrive);
        assertTrue(s instanceof GoogleDriveFragment);
        click(s, R.id.btn_link);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(signIn);
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        SettingsTest.idle();
        AppPreferences p = AppPreferences.getInstance(app);
        assertTrue(p.isGdriveLinked());
        assertEquals(AppConstants.providerGdrive, p.getCloudProviderId());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(app));

        ((CheckBox) s.getView().findViewById(R.id.auto_sync_check)).setChecked(true);
        assertTrue(jobScheduled());

        click(s, R.id.btn_unlink);
        assertFalse(p.isGdriveLinked());
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertFalse(jobScheduled());
    }

    // An upload cut after its first chunk resumes from the hourly job
    @Test
    public void driveUploadCutAfterFirstChunkResumesAtItsOffsetFromTheHourlyJob() throws Exception {
        signInToGoogle();
        prefs().edit().putBoolean("PREF_GDRIVE_AUTO_SYNC", true).commit();
        File a = recording(600_000);
        byte[] data = Files.readAllBytes(a.toPath());
        start();
        server.setCutAfterFirstChunk(true);
        act(a, 0, R.id.btn_cloud);
        runDrive();
        File remote = server.driveFile("callx/allcalls", a.getName());
        assertFalse(remote.exists());
        assertEquals(524_288, server.chunkBytesReceived());

        server.setCutAfterFirstChunk(false);
        CloudStartJobService job = Robolectric.setupService(CloudStartJobService.class);
        job.onBind(new Intent());
        JobParameters params = JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class, Bundle.class,
                ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class, String[].class, Network.class).newInstance(
                null, null, 1014, null, null, null, 0, false, false, false, null, null, null);
        job.onStartJob(params);
        runDrive();
        assertArrayEquals(data, Files.readAllBytes(remote.toPath()));
        assertEquals(1, server.uploadSessions());
        assertEquals(600_000, server.chunkBytesReceived());
        assertEquals(FileOperations.STATUS_UPLOADED, CallDataStore.getInstance().loadRecordInfo(a.getAbsolutePath(), a).count);
    }

    // A Drive run without a signed-in account unlinks and says so
    @Test
    public void driveRunWithoutAccountUnlinksAndPostsNotLinked() throws Exception {
        AppPreferences.getInstance(app).setGdriveLinked(true);
        AppPreferences.getInstance(app).setCloudProviderId(AppConstants.providerGdrive);
        File a = recording(1000);
        start();
        act(a, 0, R.id.btn_cloud);
        runDrive();
        assertFalse(AppPreferences.getInstance(app).isGdriveLinked());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(8));
    }
}
