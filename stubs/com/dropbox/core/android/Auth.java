// Stand-in for the Dropbox SDK's sign-in, com.dropbox.core.android.Auth (its AuthActivity opens the
// Dropbox app or a browser). Here the sign-in succeeds at once: the user is taken as signed in and
// a fresh access token is issued, which getOAuth2Token then returns, as the real one does after
// AuthActivity has finished.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "sl.stand-in." + appKey + "." + Long.toHexString(System.nanoTime());
    }

    public static String getOAuth2Token() {
        return token;
    }
}
