/*
 * Registers the app's notification channels with the system NotificationManager on API 26 and
 * later, where posting needs a channel. setupChannel registers only the recording channel, while
 * setupChannels registers all five, with IDs channel_01 to channel_05, each at low importance and
 * named from a string resource. Registration errors are logged and passed to CrashReporter rather
 * than thrown, and on older versions both methods do nothing.
 */
package com.zenrelix.callrecorder;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class NotificationHelper {
    /**
     * Supplies localized channel names and the notification service, and is held for the object's
     * lifetime.
     */
    private final Context context;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The annotation only silences the API-level check; the callers' SDK_INT test keeps these
     * builders from running below API 26.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createRecordingChannel() {
        String channelName = context.getString(R.string.notif_call_recording);
        // Besides low importance, this channel hides the icon badge and turns off the notification
        // light.
        NotificationChannel channel = new NotificationChannel("channel_01", channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.enableLights(false);
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createAfterCallChannel() {
        String channelName = context.getString(R.string.notif_after_call);
        NotificationChannel channel = new NotificationChannel("channel_02", channelName, NotificationManager.IMPORTANCE_LOW);
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createSystemChannel() {
        String channelName = context.getString(R.string.notif_system);
        NotificationChannel channel = new NotificationChannel("channel_03", channelName, NotificationManager.IMPORTANCE_LOW);
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createDriveChannel() {
        String channelName = context.getString(R.string.google_drive);
        NotificationChannel channel = new NotificationChannel("channel_04", channelName, NotificationManager.IMPORTANCE_LOW);
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createMigrationChannel() {
        String channelName = context.getString(R.string.data_migration);
        NotificationChannel channel = new NotificationChannel("channel_05", channelName, NotificationManager.IMPORTANCE_LOW);
        return channel;
    }

    /**
     * Returns a new helper on every call rather than a shared one; it holds nothing but the
     * context.
     */
    public static NotificationHelper getInstance(Context context) {
        return new NotificationHelper(context);
    }

    public void setupChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = getNotificationManager();
                notificationManager.createNotificationChannel(createRecordingChannel());
            } catch (Exception error) {
                Log.e("NotificationHelper", "setupChannel1", error);
                CrashReporter.recordException(error);
            }
        }
    }

    /**
     * Registering an existing channel ID again adds no duplicate, so this can run repeatedly; a
     * failure on one channel skips those after it.
     */
    void setupChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = getNotificationManager();
                notificationManager.createNotificationChannel(createRecordingChannel());
                notificationManager.createNotificationChannel(createAfterCallChannel());
                notificationManager.createNotificationChannel(createSystemChannel());
                notificationManager.createNotificationChannel(createDriveChannel());
                notificationManager.createNotificationChannel(createMigrationChannel());
            } catch (Exception error) {
                Log.e("NotificationHelper", "setupChannels", error);
                CrashReporter.recordException(error);
            }
        }
    }
}
