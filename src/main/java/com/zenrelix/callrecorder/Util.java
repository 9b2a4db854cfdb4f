/*
 * Static helpers for display and environment checks. They format byte counts with unit prefixes,
 * format durations from milliseconds or seconds as zero-padded mm:ss or hh:mm:ss, convert dp to
 * pixels, and report whether Wi-Fi is on and joined to a network. The two duration formatters both
 * use twoDigitString for padding.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;

/**
 * Handy methods.
 */
public class Util {

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, negatives included, are shown as plain bytes.
        if (bytes < unit) {
            return bytes + " B";
        }
        double bytesDouble = bytes;
        // The exponent picks the prefix. For example, with si false, 1536 gives exp 1, so the
        // prefix is Ki and the result is 1.5 KiB. With si true, 1500 gives 1.5 kB.
        int exp = (int) (Math.log(bytesDouble) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %sB", bytesDouble / Math.pow(unit, exp), pre);
    }

    /**
     * Returns 0 for a null context or when the conversion throws.
     */
    public static float dipToPixels(float dipValue, Context context) {
        if (context != null) {
            try {
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    public static String getDurationString(int duration) {
        // Integer division drops partial seconds. For example, 3725999 ms becomes 3725 s, which is
        // 1 h 2 min 5 s and shows as 01:02:05. A value of 65000 shows as 01:05.
        int duration_sec = duration / 1000;

        int hour = duration_sec / 3600;
        int min = (duration_sec % 3600) / 60;
        int sec = duration_sec % 60;

        String result;
        if (hour > 0) {
            result = twoDigitString(hour) + ":" + twoDigitString(min) + ":" + twoDigitString(sec);
        } else {
            result = twoDigitString(min) + ":" + twoDigitString(sec);
        }
        return result;
    }

    public static String getDurationStringFromSecond(int duration_sec) {
        int hour = duration_sec / 3600;
        int min = (duration_sec % 3600) / 60;
        int sec = duration_sec % 60;

        String result;
        if (hour > 0) {
            result = twoDigitString(hour) + ":" + twoDigitString(min) + ":" + twoDigitString(sec);
        } else {
            result = twoDigitString(min) + ":" + twoDigitString(sec);
        }
        return result;
    }

    public static String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        // Pads single digits with a zero, so 7 becomes 07. Values of 100 or more come back
        // unpadded.
        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    public static boolean checkWifiOnAndConnected() {

        try {
            WifiManager wifiMgr = (WifiManager) CallRecorderApp.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                int networkId = wifiInfo.getNetworkId();

                // A network ID of -1 means the adapter is on but not joined to any access point.
                if (networkId == -1) {
                    return false; // Not connected to an access point
                }
                return true; // Connected to an access point
            } else {
                return false; // Wi-Fi adapter is OFF
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }

        // Any exception while querying Wi-Fi is reported and treated as not connected.
        return false;
    }
}
