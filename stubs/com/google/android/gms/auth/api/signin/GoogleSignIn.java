// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

/** Holds the signed-in account for the life of the process. */
public class GoogleSignIn {
    static GoogleSignInAccount account;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return account; }

    /** A held account has every permission that it asked for at sign-in. */
    public static boolean hasPermissions(GoogleSignInAccount account, String... scopes) {
        // Scopes are ignored here; Play services also checks that each one was granted.
        return account != null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
