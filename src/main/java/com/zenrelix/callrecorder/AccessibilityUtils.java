/*
 * Checks whether one of this app's accessibility services is switched on in the system settings,
 * and opens a settings screen where the user can turn it on. The check reads the secure setting
 * that lists the enabled services. Opening the settings tries three screens in turn: a specific
 * activity of the settings package, then the general accessibility screen, then a chooser.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

public class AccessibilityUtils {
    // To check if service is enabled
    public static boolean isAccessibilityServiceEnabled(Context context, Class serviceClass) {
        String prefString = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (prefString != null) {
            String serviceName = context.getPackageName() + "/" + serviceClass.getName();
            String serviceName2 = context.getPackageName() + "/." + serviceClass.getSimpleName();
            return prefString.contains(serviceName) || prefString.contains(serviceName2);
        }
        return false;
    }


    public static void openAccessibilitySettings(Activity activity) {

        Intent intent5 = new Intent();
        intent5.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AccessibilityInstalledServiceActivity"));
        try {
            // Request code 0 is used for both startActivityForResult calls, so the calling
            // activity gets any result under code 0.
            activity.startActivityForResult(intent5, 0);
        } catch (ActivityNotFoundException e) {
            // Fall back to the general accessibility settings screen
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            try {
                activity.startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e2) {
                // This is the last resort. It uses plain startActivity with a chooser flagged
                // NEW_TASK instead of waiting for a result.
                Intent chooser = Intent.createChooser(intent, "");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(chooser);
            }
        } catch (Exception e) {
            // Errors other than ActivityNotFoundException from the first launch are only logged
            // and reported, and no fallback screen is tried.
            Log.e("HotKeyUtils", "showSettingScreen err", e);
            CrashReporter.recordException(e);
        }
    }
}
