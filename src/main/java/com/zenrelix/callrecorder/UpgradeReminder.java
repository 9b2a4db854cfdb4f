/*
 * Counts app launches for non-premium users and opens UpgradeActivity on the sixth or later
 * counted launch once a day has passed since the first recorded launch. A private
 * SharedPreferences file holds the opt-out flag, the count and the first-launch time.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import lib.common.util.prefs.PrefsUtil;

public class UpgradeReminder {

    public static void checkUpgradeReminder(Activity activity) {
        try {
            if (AppPreferences.getInstanceWithContext(activity).isPremium()) {
                return;
            }
            SharedPreferences sharedPreferences = activity.getSharedPreferences("upgrade_reminder_call_x", Activity.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("upgrade_reminder_dontshowagain_call_x", false)) {
                return;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long launch_count = sharedPreferences.getLong("upgrade_reminder_launch_count_call_x", 0);
            launch_count = launch_count + 1;
            editor.putLong("upgrade_reminder_launch_count_call_x", launch_count);

            Long date_firstLaunch = sharedPreferences.getLong("upgrade_reminder_date_firstlaunch_call_x", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("upgrade_reminder_date_firstlaunch_call_x", date_firstLaunch);
            }
            // Example: on the sixth launch, 30 hours after the first, the count resets to 0 and
            // the screen opens; at 20 hours nothing opens and counting continues. The first-launch
            // time is never reset, so after a day every sixth launch shows it.
            if (launch_count >= 6) {
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (86400000)) {
                    editor.putLong("upgrade_reminder_launch_count_call_x", 0);
                    Intent i = new Intent(activity, UpgradeActivity.class);
                    activity.startActivity(i);
                }
            }
            PrefsUtil.apply(editor);
        } catch (Exception ex) {
            Log.e("callX", ex.toString());
        }
    }
}
