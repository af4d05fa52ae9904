// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final boolean success;
    private final Status status;

    GoogleSignInResult(boolean success, Status status) {
        this.success = success;
        this.status = status;
    }

    public boolean isSuccess() { return success; }

    public Status getStatus() { return status; }
}
