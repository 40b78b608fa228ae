/*
 * Runs one Google sign-in or sign-out for the Unity game and then finishes. The launching intent
 * picks the path: a true logout extra clears the shared signed-in preference and reports
 * cancellation; otherwise Credential Manager is asked for a Google ID token for the given server
 * client id. Every outcome writes googlePlayGamesSignedIn in diceGoogleAuthPrefs, the entry
 * DiceUnityActivity reads, and sends one message to the GoogleAuthManager game object before
 * finish. Success sends the email and token, and failures send a short error code.
 */
package com.cydero.diceunity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.fragment.app.FragmentActivity;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public class GoogleAuthActivity extends FragmentActivity {
    private static final String TAG = "GoogleAuthActivity";
    public static final int AUTH_CANCELLED = 2003;
    public static final int AUTH_ERROR_UNKNOWN = 2002;
    /**
     * Unity object that receives every HandleGoogleAuth message sent from here.
     */
    public static final String GoogleAuthManagerGameObjectName = "GoogleAuthManager";
    public static final String GOOGLE_AUTH_PREFS = "diceGoogleAuthPrefs";
    public static final String GOOGLE_PLAY_GAMES_SIGNED_IN = "googlePlayGamesSignedIn";

    private String mClientServerId;

    /**
     * commit is synchronous, so the stored value is in place before finish runs.
     */
    private void savePref(String key, boolean value) {
        SharedPreferences sharedPreferences = getSharedPreferences(GOOGLE_AUTH_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the activity is launched only for logout.
        mClientServerId = getIntent().getStringExtra("clientServerId");
        Log.d(TAG, "Requesting Google ID token for clientServerId [" + mClientServerId + "]");
        boolean isLogout = getIntent().getBooleanExtra("logout", false);

        // Logout takes precedence over sign-in, even when a client id is also present.
        if (isLogout) {
            performSignOut();
        } else {
            startCredentialManagerSignIn();
        }
    }

    private void performSignOut() {
        // Sign-out is reported through the cancelled handler with an empty payload.
        UnityInterface.invokeSendMessage(GoogleAuthManagerGameObjectName, "HandleGoogleAuthCancelled", "");
        savePref(GOOGLE_PLAY_GAMES_SIGNED_IN, false);
        finish();
    }

    private void startCredentialManagerSignIn() {
        // Fails before any credential request, so no account picker is shown.
        if (mClientServerId == null || mClientServerId.isEmpty()) {
            Log.e(TAG, "Missing clientServerId");
            savePref(GOOGLE_PLAY_GAMES_SIGNED_IN, false);
            UnityInterface.invokeSendMessage(GoogleAuthManagerGameObjectName, "HandleGoogleAuthFailed", "missing_client_id");
            finish();
            return;
        }

        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setServerClientId(mClientServerId)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        CredentialManager credentialManager = CredentialManager.create(this);
        // No cancellation signal is passed. Callbacks run on the main executor, so finish and the
        // Unity messages happen on the main thread.
        credentialManager.getCredentialAsync(
                this,
                request,
                null,
                ContextCompat.getMainExecutor(this),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleCredentialResponse(result);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        Log.e(TAG, "Credential Manager sign-in failed", e);
                        savePref(GOOGLE_PLAY_GAMES_SIGNED_IN, false);
                        // A user cancellation is reported as cancelled, not failed; every other
                        // exception goes through mapCredentialError.
                        if (e instanceof GetCredentialCancellationException) {
                            UnityInterface.invokeSendMessage(GoogleAuthManagerGameObjectName, "HandleGoogleAuthCancelled", "");
                        } else {
                            UnityInterface.invokeSendMessage(GoogleAuthManagerGameObjectName, "HandleGoogleAuthFailed", mapCredentialError(e));
                        }
                        finish();
                    }
                }
        );
    }

    private void handleCredentialResponse(GetCredentialResponse result) {
        Credential credential = result.getCredential();
        // Google ID tokens arrive as a CustomCredential, so any other credential class is rejected
        // first, and then the custom type string is checked.
        if (!(credential instanceof CustomCredential)) {
            failGoogleAuth("unsupported_credential_type");
            return;
        }

        CustomCredential customCredential = (CustomCredential) credential;
        if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(customCredential.getType())) {
            failGoogleAuth("unsupported_custom_credential_type");
            return;
        }

        // Read from the credential's data bundle: GoogleIdTokenCredential.createFrom throws on an
        // empty token or email, which the checks below report.
        Bundle data = customCredential.getData();
        // The value stored under the ID key is what gets sent to Unity as the email.
        String email = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID");
        String idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN");

        // The token is checked first, so a credential missing both values reports empty_id_token.
        if (idToken == null || idToken.isEmpty()) {
            failGoogleAuth("empty_id_token");
            return;
        }
        if (email == null || email.isEmpty()) {
            failGoogleAuth("empty_email");
            return;
        }

        savePref(GOOGLE_PLAY_GAMES_SIGNED_IN, true);
        // The payload is the two values joined by a comma; for example, user and tok give
        // "user,tok".
        UnityInterface.invokeSendMessage(GoogleAuthManagerGameObjectName, "HandleGoogleAuthSucceeded", email + "," + idToken);
        finish();
    }

    private void failGoogleAuth(String error) {
        savePref(GOOGLE_PLAY_GAMES_SIGNED_IN, false);
        UnityInterface.invokeSendMessage(GoogleAuthManagerGameObjectName, "HandleGoogleAuthFailed", error);
        finish();
    }

    /**
     * Known exception classes map to fixed codes, checked in order. Any other exception falls back
     * to its type string, or to credential_error when that string is null or empty.
     */
    private String mapCredentialError(GetCredentialException exception) {
        if (exception instanceof NoCredentialException) {
            return "no_credential";
        }
        if (exception instanceof GetCredentialInterruptedException) {
            return "interrupted";
        }
        if (exception instanceof GetCredentialProviderConfigurationException) {
            return "provider_configuration";
        }
        if (exception instanceof GetCredentialUnsupportedException) {
            return "unsupported";
        }

        String type = exception.getType();
        if (type != null && !type.isEmpty()) {
            return type;
        }
        return "credential_error";
    }

}
