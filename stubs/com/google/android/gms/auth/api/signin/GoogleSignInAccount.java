// Stand-in for Google Sign-In com.google.android.gms.auth.api.signin.GoogleSignInAccount. Its ID token is an unsigned
// JWT ("header.payload.") whose payload names the account (sub, email, name, picture); the Firebase Auth stand-in
// reads the user from it.
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName, String photoUrl) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("sub", id).put("email", email).put("name", displayName).put("picture", photoUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        idToken = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + ".";
    }

    /**
     * Never null here, unlike the SDK, which gives null unless requestIdToken was set.
     */
    public String getIdToken() {
        return idToken;
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
