// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String displayName;

    GoogleSignInAccount(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }
}
