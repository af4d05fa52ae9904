// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /**
     * Reads the answer of the sign-in screen: an account name (AccountManager.KEY_ACCOUNT_NAME)
     * signs that account in and holds it; without one the sign-in fails with the message in the extra "status_message".
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) return new GoogleSignInResult(false, new Status(data == null ? null : data.getStringExtra("status_message")));
        GoogleSignIn.account = new GoogleSignInAccount(name);
        return new GoogleSignInResult(true, new Status(null));
    }
}
