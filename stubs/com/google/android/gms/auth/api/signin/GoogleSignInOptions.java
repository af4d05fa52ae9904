// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() { }

    public String[] getScopeArray() { return new String[] {"games"}; }
}
