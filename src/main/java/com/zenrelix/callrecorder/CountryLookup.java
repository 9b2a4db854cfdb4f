/*
 * Works out a lowercase two-letter country code for the device. getCountryIso tries the SIM
 * country first. It then tries either the CDMA home operator property, through getCdmaCountryIso,
 * or the network country. After that it uses the country of the current configuration's locale,
 * and finally returns "us" or an empty string depending on defaultUs.
 */
package com.zenrelix.callrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CountryLookup {

    @SuppressLint("PrivateApi")
    private static String getCdmaCountryIso() {
        String countryIso = null;

        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String mcc = (String) get.invoke(systemProperties, "ro.cdma.home.operator.numeric");
            int mccVal = Integer.parseInt(mcc.substring(0, 3));
            countryIso = StringTable.lookup(mccVal);
        }
        catch (NullPointerException  | InvocationTargetException | IllegalAccessException | NoSuchMethodException | ClassNotFoundException  e) {
            // property not available, ignored
        }
        catch (Exception e) {
            Log.e("CountryLookup", "getCDMACountryIso failed", e);
            CrashReporter.recordException(e);
        }
        return countryIso;
    }

    public static String getCountryIso(Context context, boolean defaultUs) {
        String countryIso = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if(tm != null) {
            // check for sim country first
            countryIso = tm.getSimCountryIso();
            if(countryIso != null && countryIso.length() == 2) {
                countryIso = countryIso.toLowerCase();
                return countryIso;
            }

            // Any result that is not exactly two characters falls through to the locale, including
            // null from the CDMA lookup. A null TelephonyManager skips straight to the locale.
            if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                countryIso = getCdmaCountryIso();
            } else {
                countryIso = tm.getNetworkCountryIso();
            }

            if(countryIso != null && countryIso.length() == 2) {
                countryIso = countryIso.toLowerCase();
                return countryIso;
            }

        }
        //check for default locale country
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Example: with no usable telephony value and an "en_GB" locale this returns "gb". A
            // locale without a country, with defaultUs false, returns "".
            countryIso = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            countryIso = context.getResources().getConfiguration().locale.getCountry();
        }
        if(countryIso != null && countryIso.length() == 2) {
            countryIso = countryIso.toLowerCase();
            return countryIso;
        }

        if(defaultUs == true) {
            countryIso = "us";
        } else {
            countryIso = "";
        }
        return countryIso;
    }
}
