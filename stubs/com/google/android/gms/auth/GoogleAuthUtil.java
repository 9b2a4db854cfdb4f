// Stand-in for play-services-auth-base's GoogleAuthUtil: the access token GoogleAccountCredential
// asks for. The signed-in account is granted its token at once, one per account and scope.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account");
        }
        return "ya29.stand-in." + Integer.toHexString((accountName + " " + scope).hashCode());
    }

    public static void clearToken(Context context, String token) {
    }
}
