/*
 * Connects to Google Play Games for a Unity caller and reports the outcome to a named game object.
 * connect first checks whether the player is already authenticated and starts an interactive
 * sign-in only when not; both paths end in one message, sent on the activity's UI thread.
 * getAuthCode then uses the stored client and client id to request a server-side auth code. The
 * last object made by build is kept in a static field for getInstance.
 */
package com.cydero.diceunity;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleAuthenticator {
    private static String TAG = "GoogleAuthenticator";
    /**
     * Set by the constructor, so getInstance returns null until build is called and the newest
     * object afterwards.
     */
    private static GoogleAuthenticator instance;
    public static final int RC_SIGN_IN = 9001;

    private GamesSignInClient gamesSignInClient;
    private Activity activity;
    private String gameObjectName;
    private String clientId;

    private GoogleAuthenticator() { 
        instance = this;
    }

    public static GoogleAuthenticator getInstance() {
        return instance;
    }

    public static GoogleAuthenticator build() {
        return new GoogleAuthenticator();
    }

    /**
     * Stores the target object, activity and client id for later calls; each connect overwrites
     * them.
     */
    public void connect(final Activity activity, String gameObjectName, String clientId) {
        try {
            this.gameObjectName = gameObjectName;
            this.activity = activity;
            this.clientId = clientId;

            gamesSignInClient = PlayGames.getGamesSignInClient(activity);

            gamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
                // getResult is reached only after isSuccessful, so a failed task never throws
                // here.
                if (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated()) {
                    sendResultToUnity(true);
                } else {
                    // Starts the sign-in flow; a failed task and an unauthenticated result both
                    // report false.
                    gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
                        boolean success = signInTask.isSuccessful() && signInTask.getResult().isAuthenticated();
                        if (!success) {
                            Log.e(TAG, "Google Play Games sign-in failed");
                        }
                        sendResultToUnity(success);
                    });
                }
            });
        } catch (Exception e) {
            // Synchronous errors while getting the client report failure right away.
            Log.e(TAG, "Error connecting to Google Play Games", e);
            sendResultToUnity(false);
        }
    }

    public boolean isConnected() {
        try {
            // True once connect has created the client, whether or not sign-in succeeded.
            return gamesSignInClient != null;
        } catch (Exception e) {
            Log.e(TAG, "Error checking isConnected to Google Play Games", e);
            return false;
        }
    }

    public void signOut() {
    }

    public String getAuthCode() {
        Log.d(TAG, "Getting auth code with clientId [" + clientId + "]...");
        String authCode = null;
        try {
            if(gamesSignInClient == null) {
                Log.d(TAG, "No GamesSignInClient available");
                return authCode;
            }
            Task<String> authCodeTask = gamesSignInClient.requestServerSideAccess(clientId, false);
            // Blocks until the request completes. Tasks.await throws on the main thread, and that
            // or any other failure is logged and returns null.
            authCode = Tasks.await(authCodeTask);
            Log.d(TAG, "Got auth code");
        } catch(Exception e) {
            Log.e(TAG, "Error getting auth code for Google Play Games", e);
        }
        return authCode;
    }

    private void sendResultToUnity(final boolean success) {
        try {
            // Task callbacks may run on another thread, so the message is posted to the UI thread
            // of the activity passed to connect.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (success) {
                        UnityInterface.invokeSendMessage(gameObjectName, "OnGooglePlayGamesConnected", "");
                    } else {
                        UnityInterface.invokeSendMessage(gameObjectName, "OnGooglePlayGamesConnectionFailed", "");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error sending Google Play Games result to Unity", e);
        }
    }
}
