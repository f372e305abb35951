/*
 * Signs the user in with a Google account and then with Firebase Auth, reporting results through
 * callbacks. The caller launches the Intent from getSignInIntent and passes the returned Intent to
 * handleSignInResult. That method reads the Google account, turns its ID token into a Firebase
 * credential, and calls success with the Firebase user or error. Failures are recorded to
 * Crashlytics, and signOut ends both the Google client session and the Firebase session.
 */
package com.jallalio.gpsfaker.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jallalio.gpsfaker.R

class AuthManager(context: Context) {

    private val signInOptions: GoogleSignInOptions
    private val signInClient: GoogleSignInClient
    private val firebaseAuth: FirebaseAuth

    init {
        // The ID token must be requested with the web_auth_id string because
        // firebaseAuthWithGoogle builds its credential from account.idToken, which is null without
        // requestIdToken.
        signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(
                context.getString(R.string.web_auth_id),
            )
            .requestEmail()
            .build()
        signInClient = GoogleSignIn.getClient(context, signInOptions)
        firebaseAuth = FirebaseAuth.getInstance()
    }

    // Function to get the current authenticated user
    fun getCurrentUser(): FirebaseUser? {
        return firebaseAuth.currentUser
    }

    fun handleSignInResult(data: Intent, success: (FirebaseUser) -> Unit, error: () -> Unit) {
        try {
            // getResult throws ApiException when the sign-in Intent holds a failure, such as a
            // cancelled sign-in; the catch below calls error first and then records the exception.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)

            // A null account also ends in error, so every path calls exactly one of the two
            // callbacks.
            account?.let {
                firebaseAuthWithGoogle(it, success, error)
            } ?: error()
        } catch (e: ApiException) {
            error()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun getSignInIntent(): Intent {
        return signInClient.signInIntent
    }

    /**
     * Both clients are signed out, so getCurrentUser returns null afterwards.
     */
    fun signOut() {
        signInClient.signOut()
        firebaseAuth.signOut()
    }

    private fun firebaseAuthWithGoogle(
        account: GoogleSignInAccount,
        success: (FirebaseUser) -> Unit,
        error: () -> Unit
    ) {

        // Only the Google ID token is used; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    // The listener runs when the Firebase task completes, after handleSignInResult
                    // has already returned.
                    if (task.isSuccessful) {
                        FirebaseCrashlytics.getInstance().log("Sign In successful.")
                        // Success is also recorded as a non-fatal RuntimeException, so each
                        // successful sign-in shows up in Crashlytics reports.
                        FirebaseCrashlytics.getInstance().recordException(RuntimeException("Sign In successful."))
                        // A successful task with no current user still reports error, not success.
                        firebaseAuth.currentUser?.let { success(it) } ?: run {
                           error()
                        }
                    } else {
                        FirebaseCrashlytics.getInstance()
                            .log("Sign In failure. Exc:${task.exception} Res:${task.result}")
                        FirebaseCrashlytics.getInstance()
                            .recordException(RuntimeException("Sign In failure. Exc:${task.exception} Res:${task.result}"))
                        error()
                    }
                }
            })
    }
}
