/*
 * Static helpers for the recorder screens: a Wi-Fi check that picks its method by API level, and
 * formatters that turn millisecond durations and byte counts into display strings. formatDuration
 * builds its zero-padded fields with formatTwoDigits.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.util.Log;

import shared.lib.debug.config.DebugConfig;

public class AppUtil {

    /**
     * Below API level M no check is made and the default true is returned; any exception during
     * the check is reported to CrashReporter and gives false.
     */
    static public boolean isWifiConnected(Context context) {
        boolean connected = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                // API 29 and up asks ConnectivityManager about the active network; API 23 to 28
                // uses the WifiManager branch below.
                if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getApplicationContext().getSystemService(
                                    Context.CONNECTIVITY_SERVICE);
                    Network network = connectivityManager.getActiveNetwork();
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(
                            network);

                    // Null capabilities, as with no active network, give false; otherwise the
                    // network must offer internet, be validated and use the Wi-Fi transport.
                    if (networkCapabilities != null
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connected = true;
                    } else {
                        connected = false;
                    }
                    if (DebugConfig.logEnabled) Log.d("Util", "Wifi connected: " + connected);
                } else {
                    WifiManager wifiManager =
                            (WifiManager) context.getApplicationContext().getSystemService(
                                    Context.WIFI_SERVICE);
                    // With Wi-Fi switched on, a network id of -1 means no network is joined, so
                    // only an actual association counts.
                    if (wifiManager.isWifiEnabled()) {
                        return wifiManager.getConnectionInfo().getNetworkId() != -1;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
                connected = false;
            }
        }
        return connected;
    }

    /**
     * Takes milliseconds and drops the part below a second: 3725000 gives 3725 s, so "01:02:05",
     * while 125000 gives "02:05" with no hours field.
     */
    public static String formatDuration(int duration) {
        int secds = duration/1000;
        int hours = secds / 3600;
        int minutes = (secds % 3600) / 60;
        int seconds = secds % 60;

        if(hours > 0) {
            return AppUtil.formatTwoDigits(hours) + ":" + AppUtil.formatTwoDigits(minutes) + ":" + AppUtil.formatTwoDigits(seconds);
        } else {
            return AppUtil.formatTwoDigits(minutes) + ":" + AppUtil.formatTwoDigits(seconds);
        }
    }

    /**
     * Scales by powers of 1000 (si) or 1024: for 1536 bytes with si false, exp is 1, the prefix is
     * "Ki" and the result is "1.5 KiB"; values below one unit print as plain bytes.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Pads single digits with a leading zero, so 7 gives "07"; 10 and more are returned as they
     * are.
     */
    public static String formatTwoDigits(int digits) {
        if(digits == 0) {
            return "00";
        }
        if((digits / 10) == 0) {
            return "0" + digits;
        }
        return String.valueOf(digits);
    }
}
