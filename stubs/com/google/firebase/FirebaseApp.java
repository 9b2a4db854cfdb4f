// Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common; Firebase is not served
// here). Only the member the app calls; it never throws.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
