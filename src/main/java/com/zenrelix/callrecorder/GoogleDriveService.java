/*
 * Uploads recordings listed in a file-backed queue to Google Drive on a worker thread of a started
 * service. The static runThisService starts the service only when the shared running flag is
 * clear, the queue has entries and the Wi-Fi-only setting allows it. onStartCommand then runs
 * runSync on one worker thread, which signs in, waits for a network, and resolves the folder tree
 * callx/allcalls/favorites from cached preference ids or by finding or creating it on Drive. Each
 * step of that chain calls the next and ends in uploadNextFile, which uploads the queue head,
 * removes it only after success or when the retry limit is hit, and calls itself for the next
 * entry. Every path that ends the work clears running, and on API 26 and later also calls
 * stopSelf.
 */
package com.zenrelix.callrecorder;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.squareup.tape.QueueFile;

import shared.lib.debug.config.DebugConfig;
import lib.common.util.prefs.PrefsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class GoogleDriveService extends Service {

    /**
     * Built once in initDriveService for the last signed-in account; the same object backs the
     * Drive client and is also passed to every uploadFile call.
     */
    private GoogleAccountCredential credential;
    /**
     * Null until initDriveService succeeds, then kept for the life of this service instance, so
     * later runs on the same instance skip the account lookup and client build.
     */
    private GDriveServiceHelper driveHelper;
    /**
     * Drive id of the top-level "callx" folder; it is the parent for both child folders in the
     * find and create chains.
     */
    private String callxFolderId = null;
    /**
     * Drive id of "allcalls", the parent for queue entries whose path contains "allcalls".
     */
    private String allRecordingsFolderId = null;
    /**
     * Drive id of "favorites", the parent for every other queue entry.
     */
    private String favoritesFolderId = null;
    /**
     * Shared between the static starter and the worker thread, hence volatile. It is set true only
     * in runThisService and set back to false on every path that ends a run, so a true left behind
     * would block all later starts.
     */
    static volatile boolean running = false;
    /**
     * Worker running runSync; onStartCommand starts a new one only when this is null or has
     * finished.
     */
    private Thread syncThread;
    /**
     * Wall-clock start of the upload phase, set in runSync after the network wait; readUploadData
     * measures its time limit from it.
     */
    private long startedAt = 0;
    /**
     * Set by readUploadData so a null caused by the time limit can be told apart from a null
     * caused by an empty queue; uploadNextFile reads it to decide whether to reset the upload
     * count.
     */
    boolean expired = false;

    /**
     * Overwrites a field only when its preference exists, so an id this instance already holds
     * survives a missing entry. Returns true only when all three ids are known. For example, with
     * callx and allcalls stored but favorites missing it returns false, and ensureFolders runs the
     * full find chain.
     */
    private boolean loadFolderIds(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String s1 = pref.getString("PREF_CALL_X_FOLDER_DRIVE_ID", null);
        if (s1 != null) {
            callxFolderId = s1;
        }
        String s2 = pref.getString("PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", null);
        if (s2 != null) {
            allRecordingsFolderId = s2;
        }
        String s3 = pref.getString("PREF_FAVORITES_FOLDER_DRIVE_ID", null);
        if (s3 != null) {
            favoritesFolderId = s3;
        }

        if (callxFolderId == null || allRecordingsFolderId == null || favoritesFolderId == null) {
            return false;
        }

        return true;
    }

    /**
     * Creates "allcalls" under callxFolderId and waits up to 300000 ms (5 minutes), then stores
     * the id and continues with createFavoritesFolder. A failure or a timeout from Tasks.await
     * lands in the catch, which ends the run.
     */
    private void createAllRecordingsFolder(Context context) {
        try {
            com.google.android.gms.tasks.Task<String> task = driveHelper.createFolderAsync("allcalls", callxFolderId);
            allRecordingsFolderId = Tasks.await(task, 300000L, TimeUnit.MILLISECONDS);
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Created allrecordings");
            }
            saveFolderId(context, "PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
            createFavoritesFolder(context);
        } catch (Exception e) {
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Couldn't create all recordings folder" + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Last step of the create chain: creates "favorites" under callxFolderId, stores its id and
     * starts uploading. Because uploadNextFile runs inside this try, an exception it lets escape
     * is reported here as a favorites-folder failure.
     */
    private void createFavoritesFolder(Context context) {
        try {
            com.google.android.gms.tasks.Task<String> task = driveHelper.createFolderAsync("favorites", callxFolderId);
            favoritesFolderId = Tasks.await(task, 300000L, TimeUnit.MILLISECONDS);
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Created favorites");
            }
            saveFolderId(context, "PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);

            uploadNextFile(context);

        } catch (Exception e) {
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Couldn't create favorites folder" + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Runs only when findCallxFolder found no root. It creates "callx" with a null parent, then
     * the two child folders in turn, and each id is saved as soon as it exists, before the next
     * step starts.
     */
    private void createFolders(Context context) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleDriveService", "createFolders()");
        }
        try {
            com.google.android.gms.tasks.Task<String> task = driveHelper.createFolderAsync("callx", null);
            callxFolderId = Tasks.await(task, 300000L, TimeUnit.MILLISECONDS);
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "created voicex");
            }
            saveFolderId(context, "PREF_CALL_X_FOLDER_DRIVE_ID", callxFolderId);
            createAllRecordingsFolder(context);
        } catch (Exception e) {
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Couldn't create voicex folder: " + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Looks up "allcalls" under callxFolderId. Unlike the root, a missing child folder is not
     * created: a null result records an exception and ends the run.
     */
    private void findAllRecordingsFolder(Context context) {
        try {
            com.google.android.gms.tasks.Task<String> task = driveHelper.findFolderAsync("allcalls", callxFolderId);
            allRecordingsFolderId = Tasks.await(task, 300000L, TimeUnit.MILLISECONDS);
            if (allRecordingsFolderId != null) {
                if (DebugConfig.logEnabled) {
                    Log.d("GoogleDriveService", "found allrecordings");
                }
                saveFolderId(context, "PREF_ALL_RECORDINGS_FOLDER_DRIVE_ID", allRecordingsFolderId);
                findFavoritesFolder(context);
            } else {
                CrashReporter.recordException(new RuntimeException("allRecordingsFolderId is null"));

                running = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    stopSelf();
                }
            }

        } catch (Exception e) {
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Error while searching for allrecordings folder: " + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Looks up "favorites" under callxFolderId. A hit saves the id and starts uploading, while a
     * null result ends the run the same way as a missing "allcalls".
     */
    private void findFavoritesFolder(Context context) {
        try {
            com.google.android.gms.tasks.Task<String> task = driveHelper.findFolderAsync("favorites", callxFolderId);
            favoritesFolderId = Tasks.await(task, 300000L, TimeUnit.MILLISECONDS);
            if (favoritesFolderId != null) {
                if (DebugConfig.logEnabled) {
                    Log.d("GoogleDriveService", "found favorites");
                }
                saveFolderId(context, "PREF_FAVORITES_FOLDER_DRIVE_ID", favoritesFolderId);
                uploadNextFile(context);
            } else {
                CrashReporter.recordException(new RuntimeException("favoritesFolderId is null"));

                running = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    stopSelf();
                }
            }

        } catch (Exception e) {
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Error while searching for favorites folder: " + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);
            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Entry point of the folder chain when the cached ids are incomplete. A found root leads on to
     * finding the child folders, and a null result means no root exists, so the whole tree is
     * created. An exception here, unlike in the later steps, is treated as a lost Drive link.
     */
    private void findCallxFolder(Context context) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleDriveService", "Starting findVoiceXFolder");
        }

        try {
            com.google.android.gms.tasks.Task<String> task = driveHelper.findFolderAsync("callx", null);
            callxFolderId = Tasks.await(task, 300000L, TimeUnit.MILLISECONDS);
            if (callxFolderId != null) {
                if (DebugConfig.logEnabled) {
                    Log.d("GoogleDriveService", "Found callx folder");
                }
                saveFolderId(context, "PREF_CALL_X_FOLDER_DRIVE_ID", callxFolderId);
                findAllRecordingsFolder(context);
            } else {
                if (DebugConfig.logEnabled) {
                    Log.d("GoogleDriveService", "No callx folder");
                }
                createFolders(context);
            }
        } catch (Exception e) {
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Error while searching for callx folder: " + e.getMessage());
            }
            CrashReporter.log(e.getMessage());
            CrashReporter.recordException(e);

            // Unlinks the same way runSync does when no account is signed in, so the user sees
            // notification 8 in both cases.
            AppPreferences appPreferences = AppPreferences.getInstanceWithContext(context);
            appPreferences.setGdriveLinked(false);
            // The linking failed, cancel the cloud start job
            if (CloudStartJobUtil.shouldCancelJob(context)) {
                CloudStartJobUtil.cancelJob(context);
            }
            // notify user
            RecordingNotifier.showRecordingNotification(context, 8, getResources().getString(R.string.gdrive_not_linked));

            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    /**
     * Returns null both when the queue yields nothing and when the run has passed 20 minutes;
     * check expired to tell which. This method never calls remove() on the queue file.
     */
    private FileEntry readUploadData() {
        FileEntry gDriveData = null;
        QueueFile queueFile;
        // Cleared on every call, so a true left from an earlier call cannot make uploadNextFile
        // skip the count reset after an empty queue.
        expired = false;
        try {
            long now = System.currentTimeMillis();
            // startedAt is set after runSync's network wait, so that wait does not count. The
            // limit is checked only between files, so an upload that has already started still
            // gets its full wait.
            long diff = now - startedAt;
            // Only run this service for 20 minutes
            if (diff > 1200000L) {
                expired = true;
                return null;
            }

            // The queue is opened and closed on each read, so no handle stays open across an
            // upload that can take up to 30 minutes.
            File file = new File(getFilesDir(), "queue-file-gdrive");
            queueFile = new QueueFile(file);
            // peek() returns the head entry without removing it, or null on an empty queue;
            // removal happens only in readQueueFile.
            byte[] data = queueFile.peek();
            queueFile.close();
            if (data != null) {
                // Each entry holds a file path as bytes, decoded with the platform default
                // charset. name keeps the full path because uploadNextFile picks the Drive folder
                // by searching it for "allcalls".
                String name = new String(data);
                gDriveData = new FileEntry();
                gDriveData.file = new File(name);
                gDriveData.name = name;
                long timestamp = System.currentTimeMillis();
            }
        } catch (Exception er) {
            // A read error returns null with expired still false, so uploadNextFile ends the run
            // as it does for an empty queue and resets the count.
            er.printStackTrace();
            CrashReporter.recordException(er);
        } catch (OutOfMemoryError err) {
            // An OutOfMemoryError while reading drops every queued entry through clearQueueFile,
            // then null is returned as for an empty queue.
            err.printStackTrace();
            CrashReporter.recordException(err);
            clearQueueFile();
        }

        return gDriveData;
    }

    /**
     * The service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Builds the Drive client on first use and returns true. It returns false only when
     * GoogleSignIn has no last signed-in account, which runSync treats as unlinked.
     */
    private boolean initDriveService(Context context) {
        if (driveHelper == null) {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "GoogleSignInAccount: " + (signInAccount != null ? signInAccount.getAccount() : "null"));
            }
            if (signInAccount == null) {
                return false;
            }
            // Use the authenticated account to sign in to the Drive service.
            credential = GoogleAccountCredential.usingOAuth2(
                    context, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(signInAccount.getAccount());

            // build up the service
            Drive mDriveService = new Drive.Builder(
                    new NetHttpTransport(),
                    JacksonFactory.getDefaultInstance(),
                    credential)
                    .setRootUrl(AppPreferences.getInstanceWithContext(context).getGdriveRootUrl())
                    .setApplicationName(getString(R.string.in_app_name))
                    .build();

            //Initialize the driver class with drive service
            driveHelper = new GDriveServiceHelper(mDriveService);
        }

        return true;
    }

    /**
     * Checks connectivity up to 10 times and sleeps one second before each check, so it returns
     * within about 10 seconds, and even an online device waits one second. Any exception,
     * including an interrupt during the sleep, returns false at once, and runSync then ends the
     * run.
     */
    private boolean waitForNetwork() {
        int waitLimit = 10;
        int waitCount = 0;
        while (waitCount < waitLimit) {
            ++waitCount;
            try {
                java.lang.Thread.sleep(1000);
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();
                if (isConnected) {
                    if (DebugConfig.logEnabled) {
                        Log.d("GoogleDriveService", "Device Online! ");
                    }
                    return true;
                } else {
                    if (DebugConfig.logEnabled) {
                        Log.d("GoogleDriveService", "Device NOT Online sleeping....");
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
                CrashReporter.recordException(er);
                return false;
            }
        }
        return false;
    }

    /**
     * A check to ensure that the service is not getting started if it's not needed.
     */
    private static boolean isQueueEmpty(Context context) {
        QueueFile queueFile;
        // Starts as false, so a failure to open or read the queue counts as non-empty and
        // runThisService goes on to start the service; uploadNextFile's own read then decides.
        boolean isQueueEmpty = false;

        try {
            FileOperations recordingFileManager = new FileOperations(context);

            File file = recordingFileManager.getGdriveQueueFile();
            queueFile = new QueueFile(file);
            isQueueEmpty = queueFile.isEmpty();
            queueFile.close();

        } catch (Exception er) {
            er.printStackTrace();
            CrashReporter.recordException(er);
        }

        return isQueueEmpty;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26 and later, a service started with startForegroundService must call
        // startForeground soon after, so this runs first, before any work.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundNotification(GoogleDriveService.this);
        }

        // A repeat start while a sync thread is alive only refreshes the foreground notification;
        // no second worker starts.
        if (syncThread == null || !syncThread.isAlive()) {
            Thread mThread = new Thread(() -> {
                runSync();
            });
            syncThread = mThread;
            mThread.start();
        }

        // START_STICKY lets the system restart the service if its process is killed, which runs
        // onStartCommand again and starts a fresh worker.
        return START_STICKY;
    }

    /**
     * Returns only after the whole upload chain finishes, since each folder step and each upload
     * calls the next one directly.
     */
    private void runSync() {
        // Init the drive service first, if it fails there is no signed in account,
        // unlink and exit
        if (!initDriveService(this)) {
            AppPreferences appPreferences = AppPreferences.getInstanceWithContext(this);
            appPreferences.setGdriveLinked(false);
            // The linking failed, cancel the cloud start job
            if (CloudStartJobUtil.shouldCancelJob(this)) {
                CloudStartJobUtil.cancelJob(this);
            }
            // notify user
            RecordingNotifier.showRecordingNotification(this, 8, getResources().getString(R.string.gdrive_not_linked));

            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
            return;
        }

        // Ensure we have network
        if (!waitForNetwork()) {
            // A missing network ends the run without touching the link state, so the next
            // runThisService call simply tries again.
            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
            return;
        }

        // Set only now, so the 20-minute limit covers uploading and not sign-in or the network
        // wait.
        startedAt = System.currentTimeMillis();

        // Start the sync process
        if (DebugConfig.logEnabled) {
            Log.d("GoogleDriveService", "Gdrive Service Started!");
        }

        try {
            // The folder and upload steps catch their own exceptions and stop the service; this
            // catch handles anything that still escapes, and the finally log runs on every exit
            // from the chain.
            ensureFolders(this);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
            running = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
        } finally {
            Log.i("GoogleDriveService", "Service exited...");
        }

    }

    /**
     * With all three ids in preferences, uploading starts at once. Otherwise findCallxFolder
     * rebuilds the ids, finding or creating folders before the first upload.
     */
    public void ensureFolders(Context context) {
        if (loadFolderIds(context)) {
            uploadNextFile(context);
        } else {
            findCallxFolder(context);
        }
    }

    /**
     * Reads the current entry's name, then calls remove() and close() on the queue file. Returns null on
     * any error. It is called only after a successful upload and when the retry limit is reached.
     */
    private String readQueueFile() {
        try {
            java.io.File file = new java.io.File(getFilesDir(), "queue-file-gdrive");
            QueueFile queueFile = new QueueFile(file);
            // On an empty queue peek() is null, so the String constructor throws, the catch
            // records it and null is returned without removing anything.
            byte[] data = queueFile.peek();
            String name = new String(data);
            // Drops the head entry, which is the one just peeked.
            queueFile.remove();
            queueFile.close();
            return name;
        } catch (Exception er) {
            er.printStackTrace();
            CrashReporter.recordException(er);
        }
        return null;
    }

    /**
     * Removes every entry from the queue file; it is called only from readUploadData after an
     * OutOfMemoryError.
     */
    private void clearQueueFile() {
        try {
            java.io.File file = new java.io.File(getFilesDir(), "queue-file-gdrive");
            QueueFile queueFile = new QueueFile(file);
            queueFile.clear();
            queueFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Entry point for other code. It starts the service only when it is not already marked
     * running, the queue has entries, and Wi-Fi is connected whenever the Wi-Fi-only setting is
     * on.
     */
    public static void runThisService(Context context) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleDriveService", "runThisService called");
        }
        // Is the service running?
        if (running) {
            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Gdrive Service already running, returning...");
            }
            return;
        }

        // With nothing queued, neither the service nor its foreground notification is started.
        if (isQueueEmpty(context)) {
            return;
        }

        AppPreferences appPreferences = AppPreferences.getInstanceWithContext(context);
        // Is wifi only enabled?
        if (appPreferences.isWifiOnlyGdrive()) {
            if (!AppUtil.isWifiConnected(context)) {
                return;
            }
        }

        if (DebugConfig.logEnabled) {
            Log.d("GoogleDriveService", "Starting Gderive Service...");
        }
        // Check and set under the class lock, so two callers passing the earlier check at the same
        // time cannot both start the service.
        synchronized (GoogleDriveService.class) {
            if (running) {
                return;
            }
            running = true;
        }

        try {
            Intent svc = new Intent(context, GoogleDriveService.class);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                context.startService(svc);
            } else {
                // On API 26 and later the service must be started as a foreground service;
                // onStartCommand then calls startForeground.
                ContextCompat.startForegroundService(context, svc);
            }
        } catch (Exception er) {
            // No worker exists after a failed start to clear the flag, so it is cleared here and a
            // later call can try again.
            running = false;
            er.printStackTrace();
            CrashReporter.recordException(er);
        }
    }

    /**
     * Stores a folder id under the given key in default SharedPreferences through PrefsUtil.apply;
     * loadFolderIds reads the same keys.
     */
    private void saveFolderId(Context context, String prefName, String folderId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(prefName, folderId);
        PrefsUtil.apply(editor);
    }

    /**
     * Builds the notification on channel "channel_04" and promotes the service to the foreground
     * with notification id 333.
     */
    private void startForegroundNotification(Context context) {
        if (DebugConfig.logEnabled) {
            Log.d("GoogleDriveService", "startForeground");
        }

        Notification notification;

        AppPreferences appPreferences = AppPreferences.getInstanceWithContext(context);
        // When the status-bar icon setting is off, a notification is still built, with an empty
        // title and text and the empty drawable, because startForeground needs one.
        if (appPreferences.isNotifyBarIcon()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_04");
            builder.setContentTitle(context.getString(R.string.google_drive));
            builder.setContentText(context.getString(R.string.uploading));
            builder.setSmallIcon(R.drawable.ic_cloud_upload_white_24dp);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_04");
            builder.setContentTitle("");
            builder.setContentText("");
            builder.setSmallIcon(R.drawable.empty);
            notification = builder.build();
        }

        startForeground(333, notification);
    }

    /**
     * Uploads the queue head and then calls itself for the next entry, so one run processes
     * entries one after another on the worker thread, each adding a stack frame. The chain ends
     * when readUploadData returns null (empty queue, read error or time limit), when the
     * Wi-Fi-only check fails, on a null or unknown result, or on an exception.
     */
    private void uploadNextFile(Context context) {

        // Check for number of retries and reset file status if it's over the limit
        AppPreferences preferences = AppPreferences.getInstanceWithContext(context);
        // Counts this attempt. A false return drops the head entry from the queue, sets that
        // recording's status back to STATUS_NONE and resets the count with 0, the argument used
        // throughout as the reset. A file that keeps getting CREATE_FILE_RETRY passes through here
        // again on each retry.
        boolean maxRetries = preferences.incrementGdriveUploadCount(1);
        if (!maxRetries) {
            String failedName = readQueueFile();
            CallDataStore.getInstance().saveStatus(context, failedName, FileOperations.STATUS_NONE);

            preferences.incrementGdriveUploadCount(0);
        }

        // Are there files to sync?
        FileEntry gDriveData = readUploadData();
        // Non-null means the queue has an entry and the time limit has not passed.
        if (gDriveData != null) {

            // Are we in wifi only state
            AppPreferences appPreferences = AppPreferences.getInstanceWithContext(context);
            // Checked for each file because the chain can outlast the Wi-Fi connection; the entry
            // stays queued for the next run.
            if (appPreferences.isWifiOnlyGdrive()) {
                if (!AppUtil.isWifiConnected(context)) {
                    running = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                    return;
                }
            }

            if (DebugConfig.logEnabled) {
                Log.d("GoogleDriveService", "Starting upload to Drive...");
            }

            try {

                // The head is read again here, and if that read now yields null the run ends with
                // a recorded exception instead of the plain empty-queue exit.
                gDriveData = readUploadData();

                if (gDriveData == null) {
                    CrashReporter.recordException(new RuntimeException("gDriveData is null"));
                    running = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                    return;
                }

                // filename is only the last path segment and becomes the Drive file name; filepath
                // is the absolute path that is read and also the key for the uploaded status.
                String filename = gDriveData.file.getName();
                String filepath = gDriveData.file.getAbsolutePath();
                String parentId = allRecordingsFolderId;
                // The folder choice rests on the queued path: "/x/allcalls/r.amr" contains
                // "allcalls" and goes to allRecordingsFolderId, while "/x/fav/r.amr" goes to
                // favoritesFolderId.
                if (!gDriveData.name.contains("allcalls")) {
                    parentId = favoritesFolderId;
                }

                // Upload the file
                Task<String> task = driveHelper.uploadFile(context, filename, filepath,
                        parentId, credential);

                // Waits up to 1800000 ms (30 minutes) for one upload. A timeout throws and ends
                // the run through the catch below, leaving the entry queued.
                String result = Tasks.await(task, 1800000L, TimeUnit.MILLISECONDS);
                if (result == null) {
                    if (DebugConfig.logEnabled) {
                        Log.d("GoogleDriveService", "Result is null");
                    }
                    CrashReporter.recordException(new NullPointerException("Result is null"));
                    running = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                    return;
                }

                // On success the order is: mark uploaded, reset the count, remove the head, notify
                // listeners, then move on to the next entry.
                if (result.equals("CREATE_FILE_SUCCESS")) {
                    if (DebugConfig.logEnabled) {
                        Log.d("GoogleDriveService", "Created a file");
                    }
                    CallDataStore.getInstance().saveStatus(context, filepath, FileOperations.STATUS_UPLOADED);

                    // reset retry count
                    preferences.incrementGdriveUploadCount(0);

                    // readQueueFile is reached only on success here, so a retry or a failure does
                    // not call remove() on the queue file.
                    String fileName2 = readQueueFile();
                    try {
                        // Local broadcast with fixed extras (sync_status 1, position 1, index 0);
                        // a failure here is recorded but does not stop the chain.
                        Intent intent = new Intent(AppConstants.syncFileChangedAction);
                        intent.putExtra("sync_status", 1);
                        intent.putExtra("position", 1);
                        intent.putExtra("index", 0);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        if (DebugConfig.logEnabled) {
                            Log.d("GoogleDriveService", "Sync finished");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.recordException(e);
                    }

                    // start again
                    uploadNextFile(context);

                } else if (result.equals("CREATE_FILE_RETRY")) {
                    // Retry
                    try {
                        // Waits 30 seconds before trying the same head again; an interrupt only
                        // shortens the wait.
                        java.lang.Thread.sleep(30000);
                    } catch (InterruptedException e) {
                    }
                    if (DebugConfig.logEnabled) {
                        Log.d("GoogleDriveService", "Retry upload");
                    }

                    // start again
                    uploadNextFile(context);
                } else {

                    // Any other result string ends the run and leaves the entry at the head of the
                    // queue.
                    if (DebugConfig.logEnabled) {
                        Log.d("GoogleDriveService", "Result unknown");
                    }
                    CrashReporter.recordException(new NullPointerException("Result unknown"));
                    running = false;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        stopSelf();
                    }
                }


            } catch (Exception er) {

                // Exceptions leave both the entry and its incremented count in place, so the next
                // run's attempt counts against the same limit.
                if (DebugConfig.logEnabled) {
                    Log.d("GoogleDriveService", "Error while trying to create the file: " + er.getMessage());
                }
                CrashReporter.log(er.getMessage());
                CrashReporter.recordException(er);
                running = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    stopSelf();
                }
            }

        } else {
            running = false;
            // The count is reset only when the queue is empty or unreadable; after the time limit
            // it keeps this call's increment.
            if (!expired) {
                preferences.incrementGdriveUploadCount(0);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }
}
