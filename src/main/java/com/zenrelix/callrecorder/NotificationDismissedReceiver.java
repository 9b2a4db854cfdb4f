package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The BroadcastReceiver that is triggered when a user dismisses a call notification;
 * it stores the time of the dismissal.
 */

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getExtras().getInt(
                "com.my.app.notificationId");

        // The time is stored as whole seconds since the epoch, cast to int. The pending
        // notification is then reset to 0.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        AppPreferences.getInstance().setAppUsedTime(timestamp);
        AppPreferences.getInstance().setNewRecordingsCount(0);
    }
}
