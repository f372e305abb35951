// Stand-in for Firebase Auth com.google.firebase.auth.FirebaseAuth (process-wide, no server). Nobody is signed in
// until signInWithCredential gets a Google credential whose ID token names an account (see GoogleSignInAccount).
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        final FirebaseUser user;
        try {
            // Decodes the token's payload on the device with no signature or expiry check, while
            // Firebase verifies the token on its servers.
            String[] parts = credential.idToken.split("\\.");
            JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE),
                    StandardCharsets.UTF_8));
            String picture = payload.optString("picture", null);
            // Firebase issues its own uid, but here the uid is the token's sub claim.
            user = new FirebaseUser(payload.getString("sub"), payload.optString("email", null),
                    payload.optString("name", null), picture != null ? Uri.parse(picture) : null);
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e));
        }
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        currentUser = null;
    }
}
