/*
 * Uploads recordings to Dropbox one at a time from a persistent on-disk queue of file paths, as a
 * background job. startService enqueues the job unless it is already running or the Wi-Fi-only
 * setting is on without Wi-Fi. onHandleWork waits briefly for a network and builds the client from
 * the stored access token. It then loops: peek the queue head, upload that file, remove the entry
 * and mark the recording uploaded. The loop stops when the queue is empty, when Wi-Fi is lost
 * under the Wi-Fi-only setting, or after 20 minutes. Token errors unlink the account, and other
 * errors may drop the failing entry. The static alreadyRunning flag both blocks double starts and
 * controls the upload loop.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;
import com.squareup.tape.QueueFile;

import shared.lib.debug.config.DebugConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DropboxService extends JobIntentService {

    public static String TAG = "DropboxService";
    /**
     * Time the current upload loop began. readQueueFile compares against it to stop taking new
     * files after 20 minutes.
     */
    private long lastRunMillis = 0L;
    /**
     * Set by startService and cleared when the queue is empty, when Wi-Fi drops, or when
     * onHandleWork exits. The upload loop runs only while it is true.
     */
    static boolean alreadyRunning = false;

    /**
     * Returns the path at the queue head without removing it. Returns null when the queue is empty
     * or unreadable, or when the run has lasted over 20 minutes. Example: a call made 21 minutes
     * after lastRunMillis gets null, which ends the loop.
     */
    private String readQueueFile() {
        QueueFile queue;
        try {
            long currentMillis = System.currentTimeMillis();
            if (currentMillis - lastRunMillis > (1000L * 60 * 20)) {
                // 20 minutes reached, give up waiting
                return null;
            }
            File fi = new File(getFilesDir(), "queue-file");
            // The queue file is opened and closed on each call, so nothing stays open between
            // uploads.
            queue = new QueueFile(fi);
            byte[] bytes = queue.peek();
            queue.close();
            if (bytes != null) {
                return new String(bytes);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Checks connectivity up to five times, sleeping 2 seconds before each check, so it gives up
     * after about 10 seconds. Returns true at the first connected result, and false after the
     * fifth miss or on any exception.
     */
    private boolean waitForNetwork() {
        int waitTimes = 0;
        while (true) {
            if (waitTimes < 5) {

                waitTimes++;
                try {
                    Thread.sleep(2000);
                    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    boolean isConnected = networkInfo != null && networkInfo.isConnected();

                    if (isConnected) {
                        if (DebugConfig.logEnabled) {
                            Log.d(TAG, "Device Online! ");
                        }
                        return true;
                    } else {
                        if (DebugConfig.logEnabled) {
                            Log.d(TAG, "Device NOT Online sleeping....");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }


            } else {
                return  false;
            }
        }
        return false;
    }

    /**
     * Removes the queue head after reading it and returns its path. On an empty queue peek gives
     * null, the String constructor throws, and the method returns null without changing the file.
     */
    private String readAndClearQueue() {
        try {
            File fi = new File(getFilesDir(), "queue-file");
            QueueFile queue = new QueueFile(fi);
            byte[] bytes = queue.peek();
            String path = new String(bytes);
            queue.remove();
            queue.close();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Enqueues the upload job with id 1011. When the Wi-Fi-only setting is on and Wi-Fi is off, it
     * returns without setting the flag, so a later call can still start the job.
     */
    public static void startService(Context context) {
        if (DebugConfig.logEnabled) {
            Log.d(TAG, "runThisService called");
        }

        if (!DropboxService.alreadyRunning) {

            if (AppPreferences.getInstanceWithContext(context).isWifiOnlyDropbox()) {
                if (AppUtil.isWifiConnected(context) == false) {
                    return;
                }
            }

            // Set before enqueueing, so calls made while the job waits in the queue also return
            // early.
            DropboxService.alreadyRunning = true;
        } else {
            Log.i(TAG, "alreadyRunning is true, abandoning....");
            return;
        }

        JobIntentService.enqueueWork(context, DropboxService.class, 1011, new Intent());
    }

    /**
     * Tells local listeners that a file's sync status changed.
     */
    private void sendSyncStatus(Context context) {
        Intent intent = new Intent(AppConstants.syncFileChangedAction);
        intent.putExtra("sync_status", 1);
        intent.putExtra("index", 0);
        LocalBroadcastManager b = LocalBroadcastManager.getInstance(context);
        b.sendBroadcast(intent);
    }

    /**
     * Stores the upload status of the recording at path. Errors are logged and do not stop the
     * upload loop.
     */
    private void updateUploadStatus(Context context, String path, int status) {
        try {
            CallDataStore store = CallDataStore.getInstance();
            store.saveStatus(context, path, status);

        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    @Override
    public void onHandleWork(Intent intent) {
        if (DebugConfig.logEnabled) {
            Log.d(TAG, "onHandleWork");
        }

        Context context = this;
        if (context == null) {
            alreadyRunning = false;
            CrashReporter.recordException(new NullPointerException("Context is null"));
            return;
        }

        // Checked again because the network may have changed between enqueueing and running.
        if (AppPreferences.getInstanceWithContext(context).isWifiOnlyDropbox()) {
            if (AppUtil.isWifiConnected(context) == false) {
                alreadyRunning = false;
                return;
            }
        }

        if (waitForNetwork() == false) {
            alreadyRunning = false;
            return;
        }
        // Marks the start of this run for the 20-minute limit in readQueueFile. It must be set
        // before the loop, since while it is 0 every read would return null.
        lastRunMillis = System.currentTimeMillis();

        String path = null;
        boolean allowUpdate = false;

        try {
            if (DebugConfig.logEnabled) {
                Log.d(TAG, "Starting upload....");
            }
            ClientHolder.init(AppPreferences.getInstanceWithContext(context).getDropboxAccessToken());
            FileInputStream fileInputStream;
            // Each pass handles the queue head only and removes it after its upload completes, so
            // queue order is upload order.
            while (DropboxService.alreadyRunning) {
                path = readQueueFile();

                if (path != null && path.length() > 0) {
                    if (AppPreferences.getInstanceWithContext(context).isWifiOnlyDropbox()) {
                        if (AppUtil.isWifiConnected(context) == false) {
                            DropboxService.alreadyRunning = false;
                            break;
                        }
                    }

                    if (DebugConfig.logEnabled) {
                        Log.d(TAG, "Found file for upload: " + path);
                    }

                    fileInputStream = new FileInputStream(path);
                    try {
                        DbxClientV2 client = ClientHolder.getClient();
                        UploadBuilder upload;
                        // Local paths under /callx/allcalls/ go to the remote /allcalls folder and
                        // all others to /favorites, keeping only the file name. For example,
                        // "/sdcard/callx/allcalls/a.amr" becomes "/allcalls/a.amr".
                        if (path.contains("/callx/allcalls/")) {
                            upload = client.files().uploadBuilder("/allcalls" + "/" + new File(path).getName());
                        } else {
                            upload = client.files().uploadBuilder("/favorites" + "/" + new File(path).getName());
                        }

                        // OVERWRITE replaces a remote file of the same name instead of failing or
                        // renaming.
                        upload.withMode(WriteMode.OVERWRITE);
                        upload.uploadAndFinish(fileInputStream);
                    } finally {
                        fileInputStream.close();
                    }
                    // The entry is removed only after uploadAndFinish returns, so a failed upload
                    // leaves it at the head for the next run.
                    readAndClearQueue();
                    allowUpdate = true;
                    updateUploadStatus(context, path, FileOperations.STATUS_UPLOADED);
                    AppPreferences.getInstanceWithContext(context).incrementDropboxUploadCount(0, context);

                    if (DebugConfig.logEnabled) {
                        Log.d(TAG, "File uploaded to Dropbox: " + path);
                    }

                } else {
                    if (DebugConfig.logEnabled) {
                        Log.d(TAG, "Nothing to upload, out a here...");
                    }
                    DropboxService.alreadyRunning = false;
                }
            }
        } catch (InvalidAccessTokenException e) {
            // The stored token was rejected, so the account is marked unlinked with a token error
            // and the scheduled cloud job is cancelled when shouldCancelJob allows. A not-linked
            // notification is shown if the status-bar icon setting is on.
            e.printStackTrace();

            AppPreferences.getInstanceWithContext(context).setDropboxLinked(false);
            if (CloudStartJobUtil.shouldCancelJob(context)) {
                CloudStartJobUtil.cancelJob(context);
            }
            AppPreferences.getInstanceWithContext(context).setDropboxTokenError(true);
            CrashReporter.recordException(e);
            if (AppPreferences.getInstanceWithContext(context).isNotifyBarIcon()) {
                String message = getResources().getString(R.string.not_linked);
                RecordingNotifier.showRecordingNotification(context,
                        4, message);
            }
        } catch (BadRequestException e) {
            // A bad request is handled the same way as a rejected token.
            e.printStackTrace();

            AppPreferences.getInstanceWithContext(context).setDropboxLinked(false);
            if (CloudStartJobUtil.shouldCancelJob(context)) {
                CloudStartJobUtil.cancelJob(context);
            }
            AppPreferences.getInstanceWithContext(context).setDropboxTokenError(true);
            CrashReporter.recordException(e);
            if (AppPreferences.getInstanceWithContext(context).isNotifyBarIcon()) {
                String message = getResources().getString(R.string.not_linked);
                RecordingNotifier.showRecordingNotification(context,
                        4, message);
            }
        } catch (FileNotFoundException e) {
            // A missing local file would stay at the head and fail on every run, so its entry is
            // removed.
            readAndClearQueue();
            e.printStackTrace();
            CrashReporter.recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
            // The counter call with 1 returns a flag. When it is false, the head entry is dropped,
            // its status is reset to STATUS_NONE and the counter is called again with 0.
            boolean isActive = AppPreferences.getInstanceWithContext(context).incrementDropboxUploadCount(1, context);


            if (!isActive) {
                try {
                    if (AppPreferences.getInstanceWithContext(context).isNotifyBarIcon()) {
                        RecordingNotifier.showRecordingNotification(context, 4, getResources().getString(R.string.not_linked));

                        AppPreferences.getInstanceWithContext(context).setDropboxTokenError(true);
                    }
                    readAndClearQueue();
                    updateUploadStatus(context, path, FileOperations.STATUS_NONE);
                    AppPreferences.getInstanceWithContext(context).incrementDropboxUploadCount(0, context);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            Log.i(TAG, "Exiting, alreadyrunning:" + DropboxService.alreadyRunning);
            // Cleared on every exit path so startService can queue the job again.
            DropboxService.alreadyRunning = false;
            // allowUpdate turns true only after a completed upload, so no broadcast goes out when
            // nothing was sent.
            if (allowUpdate) {
                sendSyncStatus(context);
            }
        }
    }
}
