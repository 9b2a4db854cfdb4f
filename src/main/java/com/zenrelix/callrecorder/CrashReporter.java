/*
 * Forwards log messages and exceptions to Firebase Crashlytics through one instance fetched when
 * the class is first loaded.
 */
package com.zenrelix.callrecorder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {
    private static FirebaseCrashlytics crashlytics;

    static {
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    public static void log(String description) {
        crashlytics.log(description);
    }

    public static void recordException(Throwable t) {
        crashlytics.recordException(t);
    }
}
