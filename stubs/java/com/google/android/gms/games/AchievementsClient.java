// Stand-in for Play Games Services' achievements (see PlayGames): keeps unlocks and steps.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    public void unlock(String id) {
        synchronized (PlayGames.class) {
            PlayGames.unlocked.add(id);
        }
    }

    public void setSteps(String id, int numSteps) {
        synchronized (PlayGames.class) {
            // Overwrites even with fewer steps, unlike Play Games, where setSteps never lowers an
            // achievement's progress.
            PlayGames.steps.put(id, numSteps);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        synchronized (PlayGames.class) {
            if (!PlayGames.signedIn) {
                return Tasks.forException(new IllegalStateException("Player is not signed in"));
            }
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
