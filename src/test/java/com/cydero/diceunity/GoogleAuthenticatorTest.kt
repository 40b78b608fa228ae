/*
 * Robolectric tests of GoogleAuthenticator's connect flow. After connect and an idle main looper,
 * the named Unity object gets a connected message or a failed message, depending on whether
 * PlayGames has a device account.
 */
package com.cydero.diceunity

import android.os.Looper
import com.google.android.gms.games.PlayGames
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class GoogleAuthenticatorTest {
    private val activity = Robolectric.buildActivity(DiceUnityActivity::class.java).setup().get()

    @Before
    fun reset() {
        PlayGames.reset()
        UnityPlayer.sentMessages.clear()
    }

    private fun connect(): GoogleAuthenticator {
        val authenticator = GoogleAuthenticator.build()
        assertFalse(authenticator.isConnected)
        authenticator.connect(activity, "PlayGamesListener", "client-id")
        shadowOf(Looper.getMainLooper()).idle()
        return authenticator
    }

    @Test
    fun connectSignsInAndReportsToTheNamedObject() {
        PlayGames.setDeviceAccount("player@example.com")
        val authenticator = connect()
        assertTrue(authenticator.isConnected)
        assertEquals(listOf("PlayGamesListener OnGooglePlayGamesConnected "), UnityPlayer.sentMessages)
        // Read on the main thread, authCode is null. Read from a background thread after
        // connecting, it is present, so the test fetches it through a single-thread executor.
        assertNull(authenticator.authCode)
        val code = Executors.newSingleThreadExecutor().submit<String> { authenticator.authCode }.get()
        assertNotNull(code)
        // getInstance returns the same authenticator that build made.
        assertTrue(GoogleAuthenticator.getInstance() === authenticator)
    }

    @Test
    fun connectWithoutAnAccountReportsFailure() {
        val authenticator = connect()
        assertEquals(listOf("PlayGamesListener OnGooglePlayGamesConnectionFailed "), UnityPlayer.sentMessages)
        // Without an account, even the background read of authCode gives null.
        assertNull(Executors.newSingleThreadExecutor().submit<String> { authenticator.authCode }.get())
    }
}
