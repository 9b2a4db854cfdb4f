/*
 * Keeps the PIN-lock switch and the PIN in the private preferences file "pin_lock_data", and
 * decides when the PIN dialog must appear. The unlocked flag and the last pause time live only in
 * static fields, so they reset when the process restarts. showPinDialog asks for the PIN when the
 * lock is on and the app is either not unlocked or more than DELAY_TIME past the last
 * setLastPause.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import lib.common.util.prefs.PrefsUtil;

public class PinLockManager {
    // Global fields
    private static final String PREFS_NAME = "pin_lock_data";
    private static final String PINLOCKED_KEY = "pin_key";
    private static final String PIN_PASSWORD_KEY = "pin_password_key";
    /**
     * Grace period in milliseconds: 5000, or five seconds.
     */
    private static final long DELAY_TIME = 5000;
    /**
     * 0 means no pause has been recorded yet; isDelayTooLong treats it as expired.
     */
    private static long lastPauseTime = 0;
    private static boolean unlocked = false;
    private static final String TAG = "PinLockManager";

    // Checks if user Pin is turned on
    public static boolean isPinlocked(Context context) {
        boolean pinLock = false;
        try {
            SharedPreferences pinLockData = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);

            boolean enabled = pinLockData.getBoolean(PINLOCKED_KEY, false);
            String password = pinLockData.getString(PIN_PASSWORD_KEY, null);

            // The lock counts as on only when the flag is set and a PIN is stored; either one
            // missing, or any read failure, gives false.
            if (enabled && password != null) {
                pinLock = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isPinLocked call failed", e);
        }

        return pinLock;
    }

    // Returns stored PIN password
    public static String getPin(Context context) {
        String pinPassword = null;
        try {
            SharedPreferences pinLockData = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);

            pinPassword = pinLockData.getString(PIN_PASSWORD_KEY, null);
        } catch (Exception e) {
            Log.e(TAG, "getPin call failed", e);
        }

        return pinPassword;
    }

    // Sets Pin enabled setting for user
    public static boolean save(Context context, boolean pinLock) {
        try {
            SharedPreferences pinLockData = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pinLockData.edit();
            editor.putBoolean(PINLOCKED_KEY, pinLock);

            PrefsUtil.apply(editor);
            if (pinLock) {
                PinLockManager.setLastPause();
            }
            unlocked = true;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "pin data saving failed!", e);
        }
        return false;
    }

    // Sets Pin enabled and password settings for user
    public static boolean save(Context context, boolean pinLock, String pinPassw) {
        try {
            SharedPreferences pinLockData = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pinLockData.edit();
            editor.putBoolean(PINLOCKED_KEY, pinLock);
            editor.putString(PIN_PASSWORD_KEY, pinPassw);

            PrefsUtil.apply(editor);
            if (pinLock) {
                setLastPause();
                unlocked = true;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "pin data saving failed!", e);
        }
        return false;
    }

    public static void setUnlocked(boolean unlock) {
        unlocked = unlock;
    }

    public static void setLastPause() {
        lastPauseTime = System.currentTimeMillis();
    }

    // Checks if lastPauseTime is too long in the past
    public static boolean isDelayTooLong() {
        if (lastPauseTime == 0) {
            unlocked = false;
            return true;
        }

        long timeDelay = System.currentTimeMillis() - lastPauseTime;
        if (timeDelay > DELAY_TIME) {
            unlocked = false;
            return true;
        }

        return false;
    }

    // Checks if activities should show PIN dialog
    public static boolean showPinDialog(Context context) {
        // isDelayTooLong is reached only while unlocked, and its reset of the flag makes later
        // checks take the first branch.
        if (isPinlocked(context)) {
            if (!unlocked) {
                return true;
            } else if (PinLockManager.isDelayTooLong()) {
                return true;
            }
        }

        return false;
    }
}
