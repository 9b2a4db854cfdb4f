package com.zenrelix.callrecorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class CallerIdService extends Service {

    private final CallerIdBinder binder = new CallerIdBinder();

    /**
     * Below API 26 this starts the foreground service directly. From 26 on it binds first, and the
     * bound instance promotes itself.
     */
    public static void startCallerId(final Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, new Intent(context, CallerIdService.class));
            return;
        }

        bindCallerId(context);
    }

    public static void bindCallerId(final Context context) {

        final Context appContext = context.getApplicationContext();
        // BIND_AUTO_CREATE creates the service if needed. The connection unbinds right after
        // promotion, so no binding is kept.
        appContext.bindService(new Intent(context, CallerIdService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // when service connected, promote itself to foreground
                if (service instanceof CallerIdBinder) {
                    CallerIdService s = ((CallerIdBinder) service).getService();
                    if (s != null) {
                        s.promoteToForeground();
                    }
                }
                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * From Android S on, a PendingIntent must state its mutability; FLAG_MUTABLE is given there.
     */
    private void showForegroundNotification() {
        Intent intent = new Intent(this, NotificationDummyActivity.class);

        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent
                    .getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent
                    .getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationHelper notificationHelper = NotificationHelper.getInstance(this);
        // The channel is set up before building, because the notification is posted on
        // "channel_01".
        notificationHelper.setupChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, "channel_01");
        builder.setContentTitle(getText(R.string.in_app_name)).setContentText(getText(R.string.caller_id_service_description)).setSmallIcon(R.drawable.baseline_radio_button_checked_white_24).setContentIntent(pendingIntent);
        final Notification notification = builder.build();
        // A fixed id, so repeated calls update the same foreground notification.
        startForeground(121412, notification);
    }

    public void promoteToForeground() {
        // Only acts on API 26 and above; below that, onCreate and onStartCommand show the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(this, CallerIdService.class));
            showForegroundNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        binder.setService(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // false means onRebind is never called.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 26 the notification is shown both on creation and on every start command.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
