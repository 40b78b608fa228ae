/*
 * Bridges a Unity game to Google Play Games: its public methods are called from the game to submit
 * scores, open the leaderboard and achievements screens, update achievements, and start or end a
 * Google ID sign-in through GoogleAuthActivity. Sign-in status lives in two places that must
 * agree: the googlePlayGamesSignedIn boolean in the diceGoogleAuthPrefs preferences, which
 * GoogleAuthActivity writes and isLoggedInGoogle reads, and the GooglePlayAuthHelper's own flag,
 * which is updated asynchronously. Each onStart builds a fresh helper and asks it to sign in
 * automatically when the preference is true. Play Games calls return early unless the helper
 * reports signed in, and all but sendToGoogleLeaderboard also require the preference.
 */
package com.cydero.diceunity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.cydero.unity.CyderoUnityActivity;
import com.unity3d.player.UnityPlayer;

public class DiceUnityActivity extends CyderoUnityActivity {
    private static String TAG = "DiceUnityActivity";
    /**
     * Achievement whose incoming step count setStepsForAchievement multiplies by ten.
     */
    private static final String DICE_FINISHING_TOUCH_I_ACHIEVEMENT_ID = "CgkI3-yl8IMEEAIQBg";

    private GooglePlayAuthHelper googlePlayAuthHelper;
    private GooglePlayAuthHelper.GameHelperListener gameHelperListener;
    /**
     * Holds a leaderboard requested while the helper was still connecting. The listener shows it
     * once sign-in succeeds and then clears it, so a later sign-in does not reopen it.
     */
    private String _pendingShowLeaderboardId;

    private static FragmentManager fragmentManager;

    public DiceUnityActivity() {
        // The listener is created once per activity and handed to every helper built in onStart,
        // so it outlives each individual helper.
        this.gameHelperListener = new GooglePlayAuthHelper.GameHelperListener() {
            public void onSignInSucceeded() {
                // Runs when the helper's interactive sign-in succeeds. The helper has already set
                // its signed-in flag, so showLeaderboard passes its checks instead of queueing the
                // id again.
                if (DiceUnityActivity.this._pendingShowLeaderboardId != null) {
                    DiceUnityActivity.this.showLeaderboard(DiceUnityActivity.this._pendingShowLeaderboardId);
                    DiceUnityActivity.this._pendingShowLeaderboardId = null;
                }
            }

            // A failed interactive sign-in clears the shared preference. Later onStart calls then
            // stop connecting automatically, and the show methods log a warning instead of
            // retrying the connection.
            public void onSignInFailed() {
                SharedPreferences preferences = DiceUnityActivity.this.getSharedPreferences("diceGoogleAuthPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("googlePlayGamesSignedIn", false);
                // commit writes synchronously, so isLoggedInGoogle sees false as soon as this
                // returns.
                editor.commit();
            }
        };
    }

    @Override
    protected void onStart() {
        // A new helper is built on every start, which also resets its connect-on-start flag to
        // false.
        this.googlePlayAuthHelper = new GooglePlayAuthHelper(this, GooglePlayAuthHelper.CLIENT_GAMES);
        this.googlePlayAuthHelper.setup(this.gameHelperListener);
        // Auto sign-in is turned on only when the preference says the user signed in before.
        // Otherwise onStart just checks the current authentication without prompting.
        if (isLoggedInGoogle()) {
            googlePlayAuthHelper.setConnectOnStart(true);
        }
        // Must come after setup and setConnectOnStart, because it starts the authentication check
        // whose result decides whether a sign-in prompt appears.
        this.googlePlayAuthHelper.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (this.googlePlayAuthHelper != null) {
            this.googlePlayAuthHelper.onStop();
        }
        super.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns versionName and versionCode joined by a semicolon; for example, versionName 120.0
     * and versionCode 5 give "120.0;5". Any failure, such as a package that isn't installed, is
     * logged and gives null. Being static, it takes its context from Unity's current activity
     * rather than from this instance.
     */
    private static String GetPackageInfo(String packageName) {
        try {
            Context ctx = UnityPlayer.currentActivity.getApplicationContext();
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName + ";" + packageInfo.versionCode;
        } catch (Exception ex) {
            Log.e(TAG, "Couldn't retrieve package info for: " + packageName);
        }
        return null;
    }

    public static String GetWebViewVersion() {
        // Gives null when the system WebView package can't be read.
        return GetPackageInfo("com.google.android.webview");
    }

    /**
     * Dereferences a null string, so every call throws NullPointerException on the calling thread.
     */
    public static void ForceNativeException()
    {
        String x = null;
        x.substring(2, 4);
    }

    /**
     * Never returns; the calling thread spins forever.
     */
    public static void ForceNativeANR()
    {
        while (true) {
        }
    }

    /**
     * Reruns the helper's start check, which prompts for sign-in only if connect-on-start was set.
     * Does nothing before the first onStart.
     */
    public void startGooglePlay() {
        if(googlePlayAuthHelper != null) {
            googlePlayAuthHelper.onStart(this);
        }
    }

    /**
     * GoogleAuthActivity reads clientServerId and reports its result to Unity itself, so nothing
     * comes back to this activity.
     */
    public void signInWithGoogleAuth(String clientServerId) {
        Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra("clientServerId", clientServerId);
        startActivity(intent);
    }

    public void signOutWithGoogleAuth() {
        // The logout extra makes GoogleAuthActivity clear the preference and finish without
        // contacting Credential Manager.
        Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra("logout", true);
        startActivity(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwarded to the helper only while the preference says signed in.
        if (isLoggedInGoogle()) {
            googlePlayAuthHelper.onActivityResult(requestCode, resultCode,intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Unlike the other Play Games methods, this checks only the helper's flag, not the preference,
     * and the result of the submit is not observed.
     */
    public void sendToGoogleLeaderboard(String id, int score) {
        if (googlePlayAuthHelper == null) {
            Log.w(TAG, "Attempt to send to google leaderboard but no auth helper");
            return;
        }
        if (!googlePlayAuthHelper.isSignedIn()) {
            Log.w(TAG, "Attempt to send to google leaderboard but not signed in");
            return;
        }

        PlayGames.getLeaderboardsClient(this).submitScore(id, score);
    }

    public void showLeaderboard(String leaderboardId) {
        // Tracked as signed in but the helper isn't yet: connect first and show the leaderboard after sign-in
        if (isLoggedInGoogle() && googlePlayAuthHelper != null && !googlePlayAuthHelper.isSignedIn()) {
            // Only the latest id is kept; a second call before sign-in finishes replaces it.
            _pendingShowLeaderboardId = leaderboardId;
            // With connect-on-start on, the refresh prompts for sign-in when the check reports not
            // authenticated. Success then leads back here through the listener.
            googlePlayAuthHelper.setConnectOnStart(true);
            googlePlayAuthHelper.onStart(this);
            return;
        }

        if (!isLoggedInGoogle()) {
            Log.w(TAG, "Attempt to show google leaderboard but not tracked as signed in");
            return;
        }

        if (googlePlayAuthHelper == null) {
            Log.w(TAG, "Attempt to show google leaderboard but no auth helper");
            return;
        }
        if (!googlePlayAuthHelper.isSignedIn()) {
            Log.w(TAG, "Attempt to show google leaderboard but not signed in");
            return;
        }
        Log.i(TAG, "Showing leaderboard with id " + leaderboardId);

        // The intent is fetched asynchronously. The screen opens only on success, and failures are
        // logged without telling Unity.
        PlayGames.getLeaderboardsClient(this).getLeaderboardIntent(leaderboardId)
            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    // RC_IGNORE_CANCEL is 9003, defined in GooglePlayAuthHelper.
                    startActivityForResult(intent, GooglePlayAuthHelper.RC_IGNORE_CANCEL);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w(TAG, "Failed to get leaderboard intent", e);
                }
            });
    }

    public void showAchievements() {
        // Tracked as signed in but the helper isn't yet: connect first
        if (isLoggedInGoogle() && googlePlayAuthHelper != null && !googlePlayAuthHelper.isSignedIn()) {
            // No request is remembered here, so after connecting the game must call
            // showAchievements again.
            googlePlayAuthHelper.setConnectOnStart(true);
            googlePlayAuthHelper.onStart(this);
            return;
        }

        if (!isLoggedInGoogle()) {
            Log.w(TAG, "Attempt to show google achievements but not tracked as signed in");
            return;
        }

        if (googlePlayAuthHelper == null) {
            Log.w(TAG, "Attempt to show google achievements but no auth helper");
            return;
        }
        if (!googlePlayAuthHelper.isSignedIn()) {
            Log.w(TAG, "Attempt to show google achievements but not signed in");
            return;
        }
        Log.i(TAG, "Showing achievements...");
        PlayGames.getAchievementsClient(this).getAchievementsIntent()
            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    startActivityForResult(intent, GooglePlayAuthHelper.RC_IGNORE_CANCEL);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w(TAG, "Failed to get achievements intent", e);
                }
            });
    }

    public void claimAchievement(String id) {
        // Silently ignored unless both the preference and the helper report signed in.
        if (!isLoggedInGoogle() || googlePlayAuthHelper == null || !googlePlayAuthHelper.isSignedIn()) {
            return;
        }

        AchievementsClient client = PlayGames.getAchievementsClient(this);
        client.unlock(id);
        // After the unlock, the steps are also pushed to Integer.MAX_VALUE.
        client.setSteps(id, Integer.MAX_VALUE);
    }

    public void setStepsForAchievement(String id, int steps) {
        if (!isLoggedInGoogle() || googlePlayAuthHelper == null || !googlePlayAuthHelper.isSignedIn()) {
            return;
        }

        // Example: 3 steps for this id become 30, while other ids keep their count.
        if (id.equals(DICE_FINISHING_TOUCH_I_ACHIEVEMENT_ID)) {
            steps = steps * 10;
        }

        // Counts that are zero or negative after scaling are dropped.
        if (steps > 0) {
            AchievementsClient client = PlayGames.getAchievementsClient(this);
            client.setSteps(id, steps);
        }
    }

    public boolean isLoggedInGoogle() {
        // Reads the same file and key that GoogleAuthActivity writes; gives false when the key was
        // never set.
        SharedPreferences preferences = getSharedPreferences("diceGoogleAuthPrefs", MODE_PRIVATE);
        return preferences.getBoolean("googlePlayGamesSignedIn", false);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied every time the window gains focus, with the flags value passed as given.
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(3846);
        }
    }
}
