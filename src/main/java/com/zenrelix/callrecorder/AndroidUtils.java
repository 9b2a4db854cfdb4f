/*
 * Checks whether one fixed package is installed by asking the package manager for its application
 * info. A NameNotFoundException means it is absent, and the result is logged at debug level either
 * way.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    public static boolean isFacebookInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.facebook.katana", PackageManager.GET_META_DATA);
            Log.d(TAG, "Facebook App Installed");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Facebook App NOT found");
            return false;
        }
    }

}
