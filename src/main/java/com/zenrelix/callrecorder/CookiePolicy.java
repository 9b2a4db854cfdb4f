/*
 * Decides whether the user should be treated as being in one of the listed countries, and returns
 * false once consent has been recorded. It tries three sources in order, the SIM country, the
 * network country and the default time zone, and returns true at the first match. If nothing
 * matched, any exception, or a time-zone id shorter than ten characters, makes the final answer
 * true.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CookiePolicy {

    static public boolean isEuUser(Context ctx) {

        // The "termsAccepted" flag in the CookiePolicyPreferences file is only read here, never
        // written. While it is true, no country checks run.
        SharedPreferences sp = ctx.getSharedPreferences("CookiePolicyPreferences", Context.MODE_PRIVATE);
        boolean consentDone = sp.getBoolean("termsAccepted", false);

        if(consentDone == true) {
            // no need to worry about regulations here
            return false;
        }

        // Two-letter ISO codes compared case-insensitively against the telephony values. The list
        // is rebuilt on every call, and "ES" appearing twice does not change the result.
        List<String> signSpeedList = new ArrayList<>();

        signSpeedList.add("AT");
        signSpeedList.add("BE");
        signSpeedList.add("BG");
        signSpeedList.add("HR");
        signSpeedList.add("CY");
        signSpeedList.add("CZ");
        signSpeedList.add("DK");
        signSpeedList.add("EE");
        signSpeedList.add("FI");
        signSpeedList.add("FR");
        signSpeedList.add("GF");
        signSpeedList.add("PF");
        signSpeedList.add("TF");
        signSpeedList.add("DE");
        signSpeedList.add("GR");
        signSpeedList.add("HU");
        signSpeedList.add("IE");
        signSpeedList.add("IT");
        signSpeedList.add("LV");
        signSpeedList.add("LT");
        signSpeedList.add("LU");
        signSpeedList.add("MT");
        signSpeedList.add("NL");
        signSpeedList.add("PL");
        signSpeedList.add("PT");
        signSpeedList.add("RO");
        signSpeedList.add("SK");
        signSpeedList.add("SI");
        signSpeedList.add("ES");
        signSpeedList.add("SE");
        signSpeedList.add("ES");
        signSpeedList.add("GB");
        signSpeedList.add("RS");

        boolean countryMatch = false;
        boolean exceptionTriggered = false;

        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getSimCountryIso();

            // Only values of exactly two letters are compared. A null, empty or other-length value
            // falls through to the network check without setting the error flag.
            if(countryCodeValue != null && countryCodeValue.length() == 2) {
                countryCodeValue = countryCodeValue.toUpperCase();
                for(int si = 0; si < signSpeedList.size(); si++) {
                    String country = signSpeedList.get(si);
                    if(country.equalsIgnoreCase(countryCodeValue)) {
                        countryMatch = true;
                        Log.v("CookiePolicy", "is EU User (sim)");
                        return countryMatch;
                    }
                }
            }
        } catch (Exception e) {
            exceptionTriggered = true;
        }


        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is not checked on CDMA phones. A null TelephonyManager throws
            // here and in the SIM check; each such exception only sets the flag, so the later
            // checks still run.
            if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String countryCodeValue = tm.getNetworkCountryIso();
                if (countryCodeValue != null && countryCodeValue.length() == 2) {
                    countryCodeValue = countryCodeValue.toUpperCase();
                    for (int si = 0; si < signSpeedList.size(); si++) {
                        String country = signSpeedList.get(si);
                        if (country.equalsIgnoreCase(countryCodeValue)) {
                            countryMatch = true;
                            Log.v("CookiePolicy", "is EU User (net)");
                            return countryMatch;
                        }
                    }
                }
            }
        } catch (Exception e) {
            exceptionTriggered = true;
        }

        try {
            String tzone = TimeZone.getDefault().getID();
            tzone = tzone.toLowerCase();

            // Example: "Europe/Berlin" lowercases to "europe/berlin", which has 13 characters and
            // contains "euro", so the result is true. "America/New_York" is long enough but does
            // not match. "UTC" is shorter than ten and sets the error flag.
            if(tzone.length() >= 10) {
                if (tzone.contains("euro")) {
                    countryMatch = true;
                    Log.v("CookiePolicy", "is EU User (time)");
                    return countryMatch;
                }
            } else {
                // assume the worst
                exceptionTriggered = true;
            }
        } catch (Exception e) {
            exceptionTriggered = true;
        }

        // Reached only when no source matched, so a single earlier exception turns an otherwise
        // false result into true.
        if(exceptionTriggered == true) {
            // err on the side of caution
            Log.v("CookiePolicy", "is EU User (err)");
            countryMatch = true;
        }
        return countryMatch;
    }
}
