// Stand-in for play-services-auth's GoogleSignInClient. The sign-in intent stands for the Google
// account picker: the user picks the device's account, which the intent carries and which the
// picker hands back as its result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String ACCOUNT = "user@gmail.example";

    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT, ACCOUNT);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context).edit().remove(EXTRA_ACCOUNT).apply();
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        return signOut();
    }
}
