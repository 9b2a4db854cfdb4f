package com.zenrelix.callrecorder;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

/**
 * The background sync jobs per cloud provider. Both providers are served by the one job the app
 * schedules, CloudStartJobUtil's job 1014, so cancelling a provider's job cancels it only when no
 * other sync source still needs it.
 */
class SyncJobs {
    static boolean hasDropboxJob(Context context) {
        return hasJob(context);
    }

    static boolean hasGdriveJob(Context context) {
        return hasJob(context);
    }

    static void cancelDropboxJob(Context context) {
        CloudStartJobUtil.updateJobState(context, false);
    }

    static void cancelGdriveJob(Context context) {
        CloudStartJobUtil.updateJobState(context, false);
    }

    private static boolean hasJob(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return jobScheduler.getPendingJob(1014) != null;
    }
}
