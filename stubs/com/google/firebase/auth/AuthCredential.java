// Stand-in for Firebase Auth com.google.firebase.auth.AuthCredential.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    /**
     * Always reports the Google provider, unlike Firebase, where each credential type reports its
     * own.
     */
    public String getProvider() {
        return GoogleAuthProvider.PROVIDER_ID;
    }
}
