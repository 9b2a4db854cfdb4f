/*
 * Loads the native library "callrecorder" when the class is first initialized and offers static
 * Java wrappers around its native methods.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.media.AudioRecord;

public class Native {
    static {
        // A load failure is recorded but not rethrown, so the class still initializes, and any
        // later call to a native method then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("callrecorder");

        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    /**
     * Passes 1000 as a's writeTimeoutMs argument.
     */
    public static int readWithTimeout(Context context, AudioRecord audioRecord) {
        // Milliseconds to wait before timing out.
        int timeoutMs = 1000;
        return a(context, audioRecord, timeoutMs);
    }

    /**
     * Same call, with 0 as writeTimeoutMs.
     */
    public static int readNonBlocking(Context context, AudioRecord audioRecord) {
        // Milliseconds to wait before timing out.
        int timeoutMs = 0;
        return a(context, audioRecord, timeoutMs);
    }

    public static void stop() {
        b();
    }

    public static native Object d(
            Context context,
            int numChannels,
            int sampleRate,
            int port,
            int numberOfBuffers,
            int audioSource,
            int streamType);

    private static native int a(Context context, AudioRecord audioRecord, int writeTimeoutMs);

    private static native void b();
}
