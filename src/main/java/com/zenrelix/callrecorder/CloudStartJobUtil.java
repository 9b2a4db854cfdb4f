/*
 * Keeps one periodic background job registered with the system JobScheduler only while saved
 * preferences enable at least one cloud feature, on API 26 and later. Callers pass the wanted
 * direction to updateJobState, which checks shouldScheduleJob or shouldCancelJob and then calls
 * scheduleJob or cancelJob. Both paths use job ID 1014, so scheduling and cancelling act on the
 * same job. Below API 26 every method does nothing, and both predicates return false.
 */
package com.zenrelix.callrecorder;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import shared.lib.debug.config.DebugConfig;

class CloudStartJobUtil {
    /**
     * Removes the pending job with ID 1014 whatever the preferences say; callers that want the
     * preference check go through updateJobState.
     */
    static void cancelJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(1014);
            if (DebugConfig.logEnabled) {
                Log.d("CloudStartJobUtil", "Job canceled");
            }
        }
    }

    static void scheduleJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Checking for a pending job first matters: scheduling the same ID again would replace
            // the existing job and restart its period, so a repeated call leaves the running
            // schedule alone.
            JobInfo job = jobScheduler.getPendingJob(1014);
            if (job == null) {
                // Runs CloudStartJobService once every 1000 * 60 * 60 = 3,600,000 ms (one hour),
                // only while an unmetered network is available; setPersisted keeps the job across
                // reboots.
                jobScheduler.schedule((new JobInfo.Builder(
                        1014,
                        new ComponentName(context, CloudStartJobService.class)))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setPeriodic(1000 * 60 * 60L)
                        .setPersisted(true).build());
                if (DebugConfig.logEnabled) {
                    Log.d("CloudStartJobUtil", "Job scheduled");
                }
            } else {
                if (DebugConfig.logEnabled) {
                    Log.d("CloudStartJobUtil", "Job already exists");
                }
            }
        }
    }

    /**
     * The flag picks the direction, true to schedule and false to cancel, and each path re-reads
     * the preferences first, so a request they disagree with is ignored; passing false while
     * PREF_GDRIVE_LINKED and PREF_GDRIVE_AUTO_SYNC are both true leaves the job in place.
     */
    static void updateJobState(Context context, boolean scheduledOrCanceled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (scheduledOrCanceled) {
                if (shouldScheduleJob(context)) {
                    scheduleJob(context);
                }
            } else {
                if (shouldCancelJob(context)) {
                    cancelJob(context);
                }
            }
        }
    }

    /**
     * On API 26 and later this is the exact negation of shouldScheduleJob; below that both return
     * false.
     */
    static boolean shouldCancelJob(Context context) {
        boolean shouldCancelJob = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            boolean dropboxAccountLinked = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
            boolean dropboxTokenConverted = prefs.getBoolean("DROPBOX_TOKEN_COVERTED", false);
            boolean dropboxAutoSync = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
            boolean gdriveAccountLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
            boolean gdriveAutoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
            boolean autoGmailEmail = prefs.getBoolean("USE_AUTO_GMAIL", false);

            // The first group needs all three of its keys, the Drive group needs both of its keys,
            // and USE_AUTO_GMAIL alone is enough; a missing key counts as false.
            boolean dropboxShouldWork = dropboxAccountLinked && dropboxTokenConverted && dropboxAutoSync;
            boolean gdriveShouldWork = gdriveAccountLinked && gdriveAutoSync;

            if (dropboxShouldWork || gdriveShouldWork || autoGmailEmail)  {
                shouldCancelJob = false;
            } else {
                shouldCancelJob = true;
                if (DebugConfig.logEnabled) {
                    Log.d("CloudStartJobUtil", "Job should be canceled");
                }
            }
        }
        return shouldCancelJob;
    }

    /**
     * Reads the same six keys as shouldCancelJob; for example PREF_DROPBOX_LINKED and
     * PREF_DROPBOX_AUTO_SYNC true with DROPBOX_TOKEN_COVERTED false gives false unless another
     * group is on.
     */
    static boolean shouldScheduleJob(Context context) {
        boolean shouldScheduleJob = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            boolean dropboxAccountLinked = prefs.getBoolean("PREF_DROPBOX_LINKED", false);
            boolean dropboxTokenConverted = prefs.getBoolean("DROPBOX_TOKEN_COVERTED", false);
            boolean dropboxAutoSync = prefs.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
            boolean gdriveAccountLinked = prefs.getBoolean("PREF_GDRIVE_LINKED", false);
            boolean gdriveAutoSync = prefs.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);
            boolean autoGmailEmail = prefs.getBoolean("USE_AUTO_GMAIL", false);

            boolean dropboxShouldWork = dropboxAccountLinked && dropboxTokenConverted && dropboxAutoSync;
            boolean gdriveShouldWork = gdriveAccountLinked && gdriveAutoSync;

            if (dropboxShouldWork || gdriveShouldWork || autoGmailEmail) {
                shouldScheduleJob = true;
                if (DebugConfig.logEnabled) {
                    Log.d("CloudStartJobUtil", "Job should be scheduled");
                }
            } else {
                shouldScheduleJob = false;
            }
        }
        return shouldScheduleJob;
    }
}
