// Stand-in for Play Games services, which no registry serves here: see README.md.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** Keeps each player's best score on each leaderboard for the life of the process. */
public class LeaderboardsClient {
    private static final Map<String, Long> best = new HashMap<>();

    private final String player;

    public LeaderboardsClient(String player) { this.player = player; }

    public void submitScore(String leaderboardId, long score) {
        // Always keeps the higher score, while a Play Games leaderboard can be set to rank lower
        // scores as better.
        best.merge(player + "/" + leaderboardId, score, Math::max);
    }

    /** Gives the player's best, or no score before any submit. Span and collection are not kept apart. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        Long score = best.get(player + "/" + leaderboardId);
        return new Task<>(true, new AnnotatedData<>(score == null ? null : new LeaderboardScore(score)));
    }

    /** An Intent for the leaderboard screen, which this machine lacks. */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return new Task<>(true, new Intent("com.google.android.gms.games.SHOW_LEADERBOARD"));
    }
}
