/*
 * On any broadcast, stores the current time as the app-used time and sets the new-recordings count
 * back to zero.
 */
package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getExtras().getInt("com.my.app.notificationId");
        // Seconds since the epoch, narrowed to int.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        AppPreferences.getInstance().setAppUsedTime(currentTime);
        AppPreferences.getInstance().setNewRecordingsCount(0);
    }
}
