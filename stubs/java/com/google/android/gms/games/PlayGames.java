// Stand-in for Google Play Games Services (not served here). It answers for one device: the Play
// Games account set on it (setDeviceAccount), whether its player is signed in, and the scores,
// unlocked achievements and steps that it was given, which dump() reads back.
package com.google.android.gms.games;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PlayGames {
    static String deviceAccount;
    static boolean signedIn;
    static final Map<String, Long> scores = new LinkedHashMap<>();
    static final Set<String> unlocked = new LinkedHashSet<>();
    static final Map<String, Integer> steps = new LinkedHashMap<>();

    private PlayGames() {}

    /** The account that interactive sign-in finds on the device; null for none (signs out). */
    public static synchronized void setDeviceAccount(String account) {
        deviceAccount = account;
        if (account == null) {
            signedIn = false;
        }
    }

    public static synchronized String dump() {
        return "signedIn=" + signedIn + " scores=" + scores + " unlocked=" + unlocked + " steps=" + steps;
    }

    public static synchronized void reset() {
        deviceAccount = null;
        signedIn = false;
        scores.clear();
        unlocked.clear();
        steps.clear();
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
