// Stand-in for Fabric's legacy com.crashlytics.android.Crashlytics (not served). Only the members
// the app calls; it hands on to the Firebase Crashlytics stand-in and never throws.
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
