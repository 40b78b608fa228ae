/*
 * Tracks Google Play Games sign-in for DiceUnityActivity and tells a listener the results. onStart
 * checks authentication asynchronously and stores the answer in mSignedIn, which isSignedIn
 * returns, so that flag stays false until a check or sign-in completes. If the check finds no
 * authentication while connect-on-start is set, an interactive sign-in runs and its result goes to
 * the listener. setup should be called before onStart so these results have a listener to reach.
 */
package com.cydero.diceunity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GooglePlayAuthHelper {
    /**
     * Request codes run 9001, 9002 and 9003; DiceUnityActivity opens its Play Games screens with
     * RC_IGNORE_CANCEL.
     */
    public static final int RC_RESOLVE = 9001;
    public static final int RC_UNUSED = RC_RESOLVE + 1;
    public static final int RC_IGNORE_CANCEL = RC_UNUSED + 1;
    static final String TAG = "GooglePlayAuthHelper";
    public static final int CLIENT_NONE = 0;
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_ALL = 3;

    private GamesSignInClient mSignInClient;
    private Activity mActivity;
    private GameHelperListener mListener;

    /**
     * Written only from task callbacks, so it reflects the latest completed check or sign-in.
     */
    private boolean mSignedIn = false;
    /**
     * Once turned on, it stays set for this helper, so every later refresh that finds no
     * authentication starts a sign-in.
     */
    private boolean mConnectOnStart = false;

    public interface GameHelperListener {
        void onSignInSucceeded();
        void onSignInFailed();
    }

    public GooglePlayAuthHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mSignInClient = PlayGames.getGamesSignInClient(activity);
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        if(mSignInClient == null) {
            mSignInClient = PlayGames.getGamesSignInClient(activity);
        }
        // Passes false, so a failed check on its own calls no listener.
        refreshSignInState(false);
    }

    public void onStop() {}

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

    public void beginUserInitiatedSignIn() {
        // Recreates the client if it is missing and an activity is known; when neither is
        // available, the listener gets a failure.
        if(mSignInClient == null && mActivity != null) {
            mSignInClient = PlayGames.getGamesSignInClient(mActivity);
        }

        if(mSignInClient == null) {
            Log.w(TAG, "Sign-in client not available");
            if(mListener != null) {
                mListener.onSignInFailed();
            }
            return;
        }

        mSignInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                boolean succeeded = task.isSuccessful() && task.getResult().isAuthenticated();
                // Set before the listener runs, so onSignInSucceeded handlers already see
                // isSignedIn return true.
                mSignedIn = succeeded;

                if(mListener != null) {
                    if(succeeded) {
                        mListener.onSignInSucceeded();
                    } else {
                        mListener.onSignInFailed();
                    }
                }
            }
        });
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    private void refreshSignInState(final boolean notifyOnFailure) {
        if(mSignInClient == null) {
            mSignedIn = false;
            if(notifyOnFailure && mListener != null) {
                mListener.onSignInFailed();
            }
            return;
        }

        mSignInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                boolean signedIn = task.isSuccessful() && task.getResult().isAuthenticated();
                mSignedIn = signedIn;

                // With connect-on-start set, an unauthenticated result prompts sign-in instead of
                // reporting failure, and that attempt notifies the listener itself.
                if(!signedIn && mConnectOnStart) {
                    beginUserInitiatedSignIn();
                    return;
                }

                if(!signedIn && notifyOnFailure && mListener != null) {
                    mListener.onSignInFailed();
                }
            }
        });
    }
}
