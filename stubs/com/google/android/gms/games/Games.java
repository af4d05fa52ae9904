// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardsClient;

public class Games {
    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        // Keyed by display name here, not by player ID.
        return new LeaderboardsClient(account.getDisplayName());
    }
}
