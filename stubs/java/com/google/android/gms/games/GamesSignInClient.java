// Stand-in for Play Games Services' sign-in client (see PlayGames): the silent check reports the
// device's sign-in state, interactive sign-in succeeds when the device has an account, and a
// signed-in player gets a new one-time server auth code on each request.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        synchronized (PlayGames.class) {
            return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn));
        }
    }

    public Task<AuthenticationResult> signIn() {
        synchronized (PlayGames.class) {
            PlayGames.signedIn = PlayGames.deviceAccount != null;
            return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn));
        }
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        synchronized (PlayGames.class) {
            if (!PlayGames.signedIn) {
                return Tasks.forException(new IllegalStateException("Player is not signed in"));
            }
            return Tasks.forResult("4/" + UUID.randomUUID());
        }
    }
}
