// Stand-in for play-services-auth's GoogleSignIn. The signed-in account is kept in a preferences
// file of its own, as the real one keeps it, so it outlasts the process.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    private static Context appContext;

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = store(context).getString(GoogleSignInClient.EXTRA_ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    /** The picker's result: the picked account, or a failed task (status 12501, cancelled). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        if (appContext != null) {
            store(appContext).edit().putString(GoogleSignInClient.EXTRA_ACCOUNT, email).apply();
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
