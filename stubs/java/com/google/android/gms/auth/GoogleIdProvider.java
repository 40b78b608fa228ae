// Stand-in for Google Play services' credential provider (the Google sign-in service is not served
// here). androidx.credentials' CredentialManager finds it through the manifest's
// androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data. It answers a Google ID option with a
// Google ID token for the account set on the device (an unsigned JWT naming the server client id),
// NoCredentialException when there is none, cancellation when the user dismisses the chooser, or
// what the run told it to answer. It keeps the server client ids it was asked for.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public final class GoogleIdProvider implements CredentialProvider {
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static String account;
    private static boolean userCancels;
    private static Object answer;

    public GoogleIdProvider(Context context) {}

    /** The Google account signed in on the device; null for none. */
    public static synchronized void setAccount(String email) {
        account = email;
    }

    /** Whether the user dismisses the account chooser. */
    public static synchronized void setUserCancels(boolean cancels) {
        userCancels = cancels;
    }

    /** A Credential or GetCredentialException to answer with instead, as another provider may. */
    public static synchronized void answerWith(Object credentialOrError) {
        answer = credentialOrError;
    }

    public static synchronized void reset() {
        account = null;
        userCancels = false;
        answer = null;
        requests.clear();
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Object result = answer(request);
        executor.execute(() -> {
            if (result instanceof GetCredentialException) {
                callback.onError((GetCredentialException) result);
            } else {
                callback.onResult(new GetCredentialResponse((Credential) result));
            }
        });
    }

    private static synchronized Object answer(GetCredentialRequest request) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetGoogleIdOption) {
                String serverClientId = ((GetGoogleIdOption) option).getServerClientId();
                requests.add(serverClientId);
                if (answer != null) {
                    return answer;
                }
                if (userCancels) {
                    return new GetCredentialCancellationException("The user dismissed the account chooser");
                }
                if (account == null) {
                    return new NoCredentialException("No Google account on the device");
                }
                return new GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken(serverClientId, account)).build();
            }
        }
        return new NoCredentialException("No Google ID option in the request");
    }

    private static String idToken(String serverClientId, String email) {
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"iss\":\"https://accounts.google.com\",\"aud\":\"" + serverClientId + "\",\"email\":\""
                + email + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims) + ".";
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        throw new UnsupportedOperationException();
    }
}
