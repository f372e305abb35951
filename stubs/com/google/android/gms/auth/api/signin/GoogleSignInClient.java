// Stand-in for Google Sign-In com.google.android.gms.auth.api.signin.GoogleSignInClient. The sign-in intent opens no
// Google screen here: whoever starts it answers with a result Intent carrying GoogleSignIn.EXTRA_ACCOUNT_* extras.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        return intent;
    }

    /**
     * Completes at once and clears nothing, unlike the SDK's sign-out.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
