// Stand-in for Google Sign-In com.google.android.gms.auth.api.signin.GoogleSignIn. No Google account service: an
// account exists only in a sign-in result Intent that carries EXTRA_ACCOUNT_ID (and optionally the other
// EXTRA_ACCOUNT_* extras), which is what the sign-in screen would have answered.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Stand-in only: the action of GoogleSignInClient.getSignInIntent(). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Stand-in only: the requestIdToken client id, put on the sign-in intent. */
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.api.signin.SERVER_CLIENT_ID";
    /** Stand-in only: extras of the sign-in result Intent naming the chosen account (ID required). */
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";
    public static final String EXTRA_ACCOUNT_EMAIL = "com.google.android.gms.auth.api.signin.ACCOUNT_EMAIL";
    public static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.auth.api.signin.ACCOUNT_NAME";
    public static final String EXTRA_ACCOUNT_PHOTO_URL = "com.google.android.gms.auth.api.signin.ACCOUNT_PHOTO_URL";

    /** The status code of a sign-in the user left without choosing an account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** Fails with ApiException(12501) when the Intent names no account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_ACCOUNT_ID) : null;
        if (id == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ACCOUNT_EMAIL),
                data.getStringExtra(EXTRA_ACCOUNT_NAME), data.getStringExtra(EXTRA_ACCOUNT_PHOTO_URL)));
    }
}
