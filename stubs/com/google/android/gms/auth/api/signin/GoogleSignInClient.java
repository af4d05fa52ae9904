// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() { }

    /** Succeeds only when an account is held. */
    public Task<GoogleSignInAccount> silentSignIn() {
        return new Task<>(GoogleSignIn.account != null, GoogleSignIn.account);
    }

    /** An Intent for the sign-in screen, which this machine lacks: whoever answers it puts the account name in. */
    public Intent getSignInIntent() { return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"); }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return new Task<>(true, null);
    }
}
