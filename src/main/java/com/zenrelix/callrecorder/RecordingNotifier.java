/*
 * Builds and posts the app's notifications. showRecordingNotification posts a plain status
 * notification, and showPlaybackNotification posts one with play and share actions under id 3.
 * saveRecordingAsync starts a NotifyThread, which fills contact info off the main thread and then
 * calls showPlaybackNotification through NotifyRunnable. The two duration formatters turn whole
 * seconds into mm:ss, or hh:mm:ss once an hour is reached.
 */
package com.zenrelix.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.sql.Date;

public class RecordingNotifier {

    /**
     * Written by NotifyThread.run, and null until the first such thread runs.
     */
    public static CallRecord currentRecording = null;

    /**
     * Cancels whatever is posted under id 3, which is the id showPlaybackNotification uses.
     * Exceptions are only printed.
     */
    public static void cancelNewRecordingsNotification(Context context) {
        try {
            AppPreferences appSettings = AppPreferences.getInstanceWithContext(context);
            int numNewRecordings = appSettings.getNewRecordingsCount();
            String mess = String.format(context.getResources().getString(R.string.new_recordings),
                    numNewRecordings);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses whole seconds and splits them into hours, minutes and seconds. For example, "3725"
     * gives 1 h, 2 min, 5 s and returns "01:02:05"; "125" returns "02:05". Non-numeric or null
     * input returns "00:00".
     */
    private static String formatDuration(String duration) {
        try {
            int dur = Integer.parseInt(duration);
            int hrs = dur / 3600;
            int mins = (dur % 3600) / 60;
            int secs = dur % 60;

            String output;
            if (hrs > 0) {
                output = String.format("%02d:%02d:%02d", hrs, mins, secs);
            } else {
                output = String.format("%02d:%02d", mins, secs);
            }
            return output;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "00:00";
    }

    /**
     * Builds a broadcast to NotificationDismissReceiver carrying the id. Using the id as the
     * request code keeps one PendingIntent per notification id.
     */
    private static PendingIntent createNotificationBroadcast(Context context, int notifyID) {
        Intent serviceIntent = new Intent(context, NotificationDismissReceiver.class);
        serviceIntent.putExtra("com.my.app.notificationId", notifyID);

        return PendingIntent.getBroadcast(context.getApplicationContext(),
                notifyID, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Gives the same output as formatDuration but takes an int and pads through padTwoDigits. For
     * example, 59 returns "00:59" and 3600 returns "01:00:00".
     */
    private static String formatSeconds(int seconds) {
        int duration = seconds;
        int hrs = duration / 3600;
        int mins = (duration % 3600) / 60;
        int secs = duration % 60;

        StringBuilder outstr = new StringBuilder();
        if (hrs > 0) {
            outstr.append(padTwoDigits(hrs));
            outstr.append(":");
            outstr.append(padTwoDigits(mins));
            outstr.append(":");
            outstr.append(padTwoDigits(secs));

        } else {
            outstr.append(padTwoDigits(mins));
            outstr.append(":");
            outstr.append(padTwoDigits(secs));
        }
        return outstr.toString();
    }

    /**
     * Zero-pads a single digit: 0 gives "00", 7 gives "07", and 42 stays "42"; values of 100 or
     * more come back unpadded.
     */
    private static String padTwoDigits(int digits) {
        String outstr;
        if (digits == 0) {
            outstr = "00";
        } else if (digits / 10 == 0) {
            outstr = "0" + digits;
        } else {
            outstr = String.valueOf(digits);
        }

        return outstr;
    }

    /**
     * Returns as soon as the thread starts; contact lookup and the notification happen later, off
     * the caller's thread.
     */
    public static void saveRecordingAsync(String duration, Context context, CallRecord call) {
        NotifyThread notifyThread = new NotifyThread(call, context, duration);
        notifyThread.start();
    }

    /**
     * Applies the stored language first so the context's resources follow it. Tapping opens
     * CallRecorder. The delete intent always uses id 3, whatever notificationID is passed.
     */
    public static void showRecordingNotification(Context context, int notificationID, String title) {
        try {
            LanguageFragment.applyStoredLanguage(context);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(context, CallRecorder.class);
            PendingIntent resultPendingIntentNs = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent notificationBroadcast = createNotificationBroadcast(context, 3);

            NotificationCompat.Builder cab = new NotificationCompat.Builder(context, "channel_03");
            cab.setContentTitle("callX");
            cab.setContentText(title);
            cab.setSmallIcon(R.drawable.icon);

            cab.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon));

            cab.setContentIntent(resultPendingIntentNs);
            cab.setDeleteIntent(notificationBroadcast);
            Notification notification = cab.build();
            // getIdentifier returns 0 when the platform has no such id, in which case nothing is
            // hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Hide the framework's "right_icon" view in the notification layouts
                int id = context.getResources().getIdentifier("right_icon", "id",
                        android.R.class.getPackage().getName());
                if (id != 0) {
                    // Each RemoteViews field may be null, depending on what the builder produced,
                    // so each is checked separately.
                    if (notification.contentView != null) {
                        notification.contentView.setViewVisibility(id, View.INVISIBLE);
                    }
                    if (notification.headsUpContentView != null) {
                        notification.headsUpContentView.setViewVisibility(id, View.INVISIBLE);
                    }
                    if (notification.bigContentView != null) {
                        notification.bigContentView.setViewVisibility(id, View.INVISIBLE);
                    }
                }
            }

            notificationManager.notify(notificationID, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires call.date to be epoch milliseconds as text; a parse failure there is not caught and
     * reaches the caller. Returns without posting anything when no folder is configured. The title
     * uses call.extra when it is non-empty and call.name otherwise, followed by the formatted
     * duration, for example "X (02:05)".
     */
    public static void showPlaybackNotification(final String duration,
                                                final Context context, final CallRecord call) {

        final String dur = formatDuration(duration);

        final Intent recordsIntent = new Intent(context, CallRecorder.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                recordsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // shareIntent opens CallPlayer and backs the play action below, while playerIntent opens
        // CallRecorder and backs the share action.
        Intent shareIntent = new Intent(context, CallPlayer.class);
        Intent playerIntent = new Intent(context, CallRecorder.class);
        String fullPath = call.note;
        String date = (new Date(
                Long.parseLong(call.date))).toLocaleString();

        String folder;
        // On Android 10 and later the fallback location is read instead of the default one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folder = AppPreferences.getInstanceWithContext(context).getDefaultLocationFallback();
        } else {
            folder = AppPreferences.getInstanceWithContext(context).getDefaultLocation();
        }
        if (folder == null) {
            CrashReporter.recordException(new NullPointerException("m_Folder is null"));
            return;
        }
        // The recording file is taken to be call.subtitle inside the chosen folder.
        String fileLoc = folder + "/" + call.subtitle;
        shareIntent.setData(Uri.fromFile(new File(fileLoc)));
        int dursec = 0;

        try {
            // If this parse fails dursec stays 0, so the "duration" extra becomes "00:00", while
            // "intduration" still carries the raw string.
            dursec = Integer.parseInt(duration);
        } catch (NumberFormatException exc) {
            CrashReporter.recordException(exc);
        }

        shareIntent.putExtra("fromnotification", true);
        shareIntent.putExtra("filename", call.subtitle);
        shareIntent.putExtra("phone", call.name);
        shareIntent.putExtra("name", call.extra);
        shareIntent.putExtra("date", date);
        shareIntent.putExtra("userid", call.label);
        shareIntent.putExtra("duration", formatSeconds(dursec));
        shareIntent.putExtra("intduration", duration);
        shareIntent.putExtra("ct", call.number);
        shareIntent.putExtra("size", "" + call.priority);
        shareIntent.putExtra("format", call.tag);
        shareIntent.putExtra("index", 0);
        shareIntent.putExtra("fullpath", fullPath);
        shareIntent.putExtra("folder", folder);

        String ttlextra = "";
        if (call.extra != null && call.extra.length() > 0) {
            ttlextra = call.extra + " (" + dur + ")";
        } else {
            ttlextra = call.name + " (" + dur + ")";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_02");
        builder.setSmallIcon(R.drawable.icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon));
        builder.setContentTitle(context.getResources().getString(
                R.string.share_email_subject));
        NotificationCompat.BigTextStyle style =
                new NotificationCompat.BigTextStyle();
        style.bigText(ttlextra);
        builder.setStyle(style);
        builder.setContentText(ttlextra);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setContentIntent(contentIntent);

        // The request codes 0, 1 and 2 keep the three PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT on one does not replace another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent shareIntentPending = PendingIntent.getActivity(context,
                2, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(R.drawable.ic_play_circle_filled_black_24dp,
                context.getResources().getString(
                        R.string.btn_play), pendingIntent);

        builder.addAction(R.drawable.ic_share_black_24dp, "share",
                shareIntentPending);

        // The notification stays after its content is tapped.
        builder.setAutoCancel(false);

        Notification notification = builder.build();

        NotificationManager notificationManager = null;
        try {
            // Unlike showRecordingNotification, this hides the icon only on exactly Lollipop.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                // Hide the framework's "right_icon" view in the notification layouts
                int id = context.getResources().getIdentifier("right_icon", "id",
                        android.R.class.getPackage().getName());
                if (id != 0) {
                    if (notification.contentView != null) {
                        notification.contentView.setViewVisibility(id, View.INVISIBLE);
                    }
                    if (notification.headsUpContentView != null) {
                        notification.headsUpContentView.setViewVisibility(id, View.INVISIBLE);
                    }
                    if (notification.bigContentView != null) {
                        notification.bigContentView.setViewVisibility(id, View.INVISIBLE);
                    }
                }
            }
            notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under id 3 replaces any notification already shown with that id, including
            // WaveWriter's error notification.
            notificationManager.notify(3, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
