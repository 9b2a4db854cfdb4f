package com.google.android.gms.auth;

/** Stand-in for play-services-auth-base's GoogleAuthException (named by GoogleAccountCredential). */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
