// Stand-in for the fingerprint library Reprint (com.github.ajalt.reprint:core, not served here).
// It acts as a device without a fingerprint reader: no hardware, nothing enrolled, and an
// authentication request fails at once with NO_HARDWARE.
package com.github.ajalt.reprint.core;

public class Reprint {
    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }

    public static void authenticate(AuthenticationListener listener) {
        listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, null, 0, 0);
    }

    public static void cancelAuthentication() {
    }
}
