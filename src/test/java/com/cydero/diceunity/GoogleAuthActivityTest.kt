/*
 * Robolectric tests of the Google ID sign-in reached from Unity's signInWithGoogleAuth call. Each
 * test drives the game through Host and lets GoogleIdProvider answer. It then checks the single
 * message sent to GoogleAuthManager and the stored signed-in flag. The credential service is made
 * unavailable so CredentialManager turns to the manifest's provider. GoogleIdProvider and the sent
 * messages are reset before each launch. The failure helpers preset the flag to true, so each
 * failure case must prove it clears the flag.
 */
package com.cydero.diceunity

import android.content.Context
import android.os.Bundle
import androidx.credentials.CustomCredential
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import com.cydero.host.Host
import com.google.android.gms.auth.GoogleIdProvider
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class GoogleAuthActivityTest {
    private val host = Host()
    private lateinit var unity: DiceUnityActivity

    @Before
    fun setUp() {
        // No framework credential service, so CredentialManager asks the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        GoogleIdProvider.reset()
        UnityPlayer.sentMessages.clear()
        unity = host.launch() as DiceUnityActivity
        // Lets the launch finish before any Unity call is run.
        host.settle()
    }

    /** Runs [line] as Unity does; returns the one message GoogleAuthManager got, once the auth screen is gone. */
    private fun unityCall(line: String): String {
        host.run(line)
        // The auth screen must have closed, with the game back on top, before its message is read.
        assertSame(unity, host.top)
        // single() fails the test if no message or several messages arrived. Clearing lets a later
        // call in the same test be checked on its own.
        return UnityPlayer.sentMessages.single().also { UnityPlayer.sentMessages.clear() }
    }

    /** A sign-in with the flag set before, which every outcome but success clears. */
    private fun failedSignIn(clientId: String = "client-1"): String {
        // The flag is stored as true first, so a false isLoggedInGoogle afterwards shows that the
        // failure cleared it.
        unity.getSharedPreferences(GoogleAuthActivity.GOOGLE_AUTH_PREFS, 0).edit()
            .putBoolean(GoogleAuthActivity.GOOGLE_PLAY_GAMES_SIGNED_IN, true).commit()
        return unityCall("activity signInWithGoogleAuth '$clientId'").also { assertFalse(unity.isLoggedInGoogle) }
    }

    /** A failed sign-in when the provider answers with [answer], a credential or an error. */
    private fun failureFor(answer: Any): String {
        GoogleIdProvider.answerWith(answer)
        return failedSignIn()
    }

    @Test
    fun signInReportsEmailAndIdTokenAndSetsTheFlag() {
        GoogleIdProvider.setAccount("player@example.com")
        val message = unityCall("activity signInWithGoogleAuth client-1")
        // The success message carries the email, a comma, then the ID token. The regex expects
        // word or hyphen characters, a dot, more of them, and a final dot.
        assertTrue(message, message.matches(Regex("GoogleAuthManager HandleGoogleAuthSucceeded player@example.com,[\\w-]+\\.[\\w-]+\\.")))
        // requests records each client id the provider was asked with, and here there is exactly
        // one.
        assertEquals(listOf("client-1"), GoogleIdProvider.requests)
        assertTrue(unity.isLoggedInGoogle)
    }

    @Test
    fun emptyClientIdFailsWithoutAskingForACredential() {
        GoogleIdProvider.setAccount("player@example.com")
        // An empty client id fails before any credential request, so requests stays empty.
        assertEquals("GoogleAuthManager HandleGoogleAuthFailed missing_client_id", failedSignIn(""))
        assertEquals(emptyList<String>(), GoogleIdProvider.requests)
    }

    @Test
    fun cancelledSignInReportsCancelled() {
        GoogleIdProvider.setAccount("player@example.com")
        GoogleIdProvider.setUserCancels(true)
        // Cancellation calls HandleGoogleAuthCancelled with an empty argument, hence the trailing
        // space.
        assertEquals("GoogleAuthManager HandleGoogleAuthCancelled ", failedSignIn())
    }

    @Test
    fun credentialErrorsFailWithTheirReason() {
        val unknown = GetCredentialUnknownException()
        // The first sign-in has no account and no set answer, which gives no_credential. Each
        // credential exception after it maps to its own reason, and the unknown exception reports
        // its own type string.
        val reasons = listOf(
            failedSignIn(),
            failureFor(GetCredentialInterruptedException()),
            failureFor(GetCredentialProviderConfigurationException()),
            failureFor(GetCredentialUnsupportedException()),
            failureFor(unknown),
        ).map { it.removePrefix("GoogleAuthManager HandleGoogleAuthFailed ") }
        assertEquals(listOf("no_credential", "interrupted", "provider_configuration", "unsupported", unknown.type), reasons)
    }

    @Test
    fun credentialsOtherThanAGoogleIdTokenFail() {
        fun googleId(id: String, idToken: String) = CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply {
            putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", id)
            putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken)
        })
        // A password credential, a custom credential of another type, and Google ID credentials
        // missing the token or the email each fail with their own reason. An empty id with an
        // empty token reports empty_id_token, so the token is checked before the email.
        val reasons = listOf(
            PasswordCredential("player", "secret"),
            CustomCredential("com.example.OTHER_CREDENTIAL", Bundle()),
            googleId("", ""),
            googleId("", "token"),
        ).map { failureFor(it).removePrefix("GoogleAuthManager HandleGoogleAuthFailed ") }
        assertEquals(listOf("unsupported_credential_type", "unsupported_custom_credential_type", "empty_id_token", "empty_email"), reasons)
    }

    @Test
    fun signOutReportsCancelledAndClearsTheFlag() {
        GoogleIdProvider.setAccount("player@example.com")
        unityCall("activity signInWithGoogleAuth client-1")
        // Sign-out reports through the cancelled handler with an empty argument and clears the
        // flag that the earlier success set.
        assertEquals("GoogleAuthManager HandleGoogleAuthCancelled ", unityCall("activity signOutWithGoogleAuth"))
        assertFalse(unity.isLoggedInGoogle)
    }
}
