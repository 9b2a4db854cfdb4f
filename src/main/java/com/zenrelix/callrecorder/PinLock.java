/*
 * Keeps the PIN lock state. An enable flag and the PIN are stored in the "pin_lock_data"
 * preferences, while a verified flag and the last unlock time live in static fields.
 * shouldShowPinLock asks for the PIN when the lock is on and either the user is not verified or
 * more than five seconds have passed since recordUnlockTime. Because the in-memory fields start as
 * false and 0, a new process always shows the lock.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import lib.common.util.prefs.PrefsUtil;

public class PinLock {

    //grace period of 5 seconds to keep app unlocked
    private static final long gracePeriod = 5 * 1000L;

    private static boolean pinVerified = false;
    private static long lastUnlockTime = 0;

    public static String getStoredPin(Context context) {
        try {
            SharedPreferences pinValues = context.getSharedPreferences("pin_lock_data", 0);
            return pinValues.getString("pin_password_key", null);
        } catch (Exception e) {
            Log.e("PinLockManager", "getPin call failed", e);
        }

        return null;
    }

    /**
     * The lock counts as on only when the flag is true and a PIN is stored. The flag alone, with
     * no PIN, returns false.
     */
    public static boolean isPinLocked(Context context) {

        try {
            SharedPreferences pinValues = context.getSharedPreferences("pin_lock_data", 0);

            boolean isOn = pinValues.getBoolean("pin_key", false);
            String pin = pinValues.getString("pin_password_key", null);
            if (isOn && pin != null) {
                return true;
            }

            return false;

        } catch (Exception e) {
            Log.e("PinLockManager", "isPinLocked call failed", e);
        }
        return false;
    }

    /**
     * Changes only the flag and keeps the stored PIN. It marks the user verified whether the lock
     * is turned on or off, and returns false only if saving throws.
     */
    public static boolean setPinEnabled(Context context, boolean isOn) {
        try {
            SharedPreferences pinValues = context.getSharedPreferences("pin_lock_data", 0);
            SharedPreferences.Editor pinEditor = pinValues.edit();

            pinEditor.putBoolean("pin_key", isOn);

            PrefsUtil.apply(pinEditor);

            if (isOn) {
                recordUnlockTime();
            }

            setPinVerified(true);

        } catch (Exception e) {
            Log.e("PinLockManager", "pin data saving failed!", e);
            return false;
        }
        return true;
    }

    /**
     * Writes the flag and PIN together. A null password makes isPinLocked false even with the flag
     * on. Only turning the lock on records the unlock time and marks the user verified.
     */
    public static boolean savePinLock(Context context, boolean isOn, String password) {
        try {
            SharedPreferences pinValues = context.getSharedPreferences("pin_lock_data", 0);
            SharedPreferences.Editor pinEditor = pinValues.edit();

            pinEditor.putBoolean("pin_key", isOn);
            pinEditor.putString("pin_password_key", password);

            PrefsUtil.apply(pinEditor);

            if (isOn) {
                recordUnlockTime();
                setPinVerified(true);
            }

        } catch (Exception e) {
            Log.e("PinLockManager", "pin data saving failed!", e);
            return false;
        }

        return true;
    }

    public static void recordUnlockTime() {
        lastUnlockTime = System.currentTimeMillis();
    }

    public static void setPinVerified(boolean isVerified) {
        pinVerified = isVerified;
    }

    public static boolean shouldShowPinLock(Context context) {
        // The check short-circuits, so the grace period is looked at only for a verified user;
        // that call may also clear the verified flag.
        if (isPinLocked(context) && (!pinVerified || isGracePeriodExpired())) {
            return true;
        }
        return false;

    }

    /**
     * Clears pinVerified when it expires, so the lock stays due until setPinVerified(true). If the
     * unlock is at time T, a check at T+3000 ms keeps the app open, and one at T+6000 ms expires
     * it. Exactly T+5000 does not expire.
     */
    public static boolean isGracePeriodExpired() {
        if (lastUnlockTime == 0) {
            pinVerified = false;
            return true;
        }
        long currentTime =  System.currentTimeMillis();
        long timePassed = currentTime - lastUnlockTime;
        if (timePassed > gracePeriod) {
            pinVerified = false;
            return true;
        }
        return false;
    }
}
