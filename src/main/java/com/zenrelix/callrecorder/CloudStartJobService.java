package com.zenrelix.callrecorder;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import shared.lib.debug.config.DebugConfig;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CloudStartJobService extends JobService {

    /**
     * Each sync starts only when all of its preferences are true; missing keys count as false.
     * Dropbox also requires DROPBOX_TOKEN_COVERTED.
     */
    private void syncCloudServices(){
        if (this == null) {
            NullPointerException e = new NullPointerException("Context is null");
            CrashReporter.recordException(e);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            boolean isDropboxLinked = sharedPref.getBoolean("PREF_DROPBOX_LINKED", false);
            boolean isDropboxTokenConverted = sharedPref.getBoolean("DROPBOX_TOKEN_COVERTED", false);
            boolean isDropboxAutoSyncEnabled = sharedPref.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
            boolean isGDriveLinked = sharedPref.getBoolean("PREF_GDRIVE_LINKED", false);
            boolean isGDriveAutoSyncEnabled = sharedPref.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
            sharedPref.getBoolean("USE_AUTO_GMAIL", false);

            if (isDropboxLinked && isDropboxTokenConverted && isDropboxAutoSyncEnabled) {
                DropboxService.startService(this);
            }

            if (isGDriveLinked && isGDriveAutoSyncEnabled) {
                GoogleDriveService.runThisService(this);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DebugConfig.logEnabled) {
            Log.d("CloudStartJobService", "Service created");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DebugConfig.logEnabled) {
            Log.d("CloudStartJobService","Service destroyed");
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (DebugConfig.logEnabled) {
            Log.d("CloudStartJobService", "on start job: " + params.getJobId());
        }
        // Sync runs off the main thread. Returning true tells the system the job continues until
        // jobFinished.
        new Thread(new Runnable() {
            public void run() {
                syncCloudServices();
                // false: the job is not rescheduled after it finishes.
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (DebugConfig.logEnabled) {
            Log.d("CloudStartJobService","on stop job: " + params.getJobId());
        }

        // false: a stopped job is not rescheduled.
        return false;
    }
}
