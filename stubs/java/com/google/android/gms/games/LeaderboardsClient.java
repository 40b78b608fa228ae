// Stand-in for Play Games Services' leaderboards (see PlayGames): keeps each submitted score.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    public void submitScore(String leaderboardId, long score) {
        synchronized (PlayGames.class) {
            // Keeps the last score even when it is lower, unlike Play Games, which keeps each
            // player's best score.
            PlayGames.scores.put(leaderboardId, score);
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        synchronized (PlayGames.class) {
            if (!PlayGames.signedIn) {
                return Tasks.forException(new IllegalStateException("Player is not signed in"));
            }
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId));
    }
}
