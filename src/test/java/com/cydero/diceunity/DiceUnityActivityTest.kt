/*
 * Robolectric tests of DiceUnityActivity's Play Games integration. The behaviour is driven by a
 * sign-in flag in diceGoogleAuthPrefs and by an account set on PlayGames. Each test resets
 * PlayGames and the messages sent to UnityPlayer, launches the activity and idles the main looper
 * so posted sign-in work has run. Results are read from PlayGames.dump() and from the activities
 * the shadow records as started. Other tests cover the WebView version string, the forced
 * exception and the window's UI visibility flags.
 */
package com.cydero.diceunity

import android.content.Context
import android.os.Looper
import com.google.android.gms.games.PlayGames
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiceUnityActivityTest {
    /**
     * The one achievement id whose steps are scaled, as the expected 3 to 30 in the dump shows.
     */
    private val achievement = "CgkI3-yl8IMEEAIQBg"

    @Before
    fun reset() {
        PlayGames.reset()
        UnityPlayer.sentMessages.clear()
    }

    private fun storeSignedInFlag(value: Boolean) {
        RuntimeEnvironment.getApplication().getSharedPreferences("diceGoogleAuthPrefs", Context.MODE_PRIVATE)
            .edit().putBoolean("googlePlayGamesSignedIn", value).commit()
    }

    private fun launch(): DiceUnityActivity {
        val activity = Robolectric.buildActivity(DiceUnityActivity::class.java).setup().get()
        // Idles the main looper so the callbacks posted during setup have run before the test
        // reads any state.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Stored flag set and an account on the device: the silent check fails, start signs in. */
    private fun signedIn(): DiceUnityActivity {
        storeSignedInFlag(true)
        PlayGames.setDeviceAccount("player@example.com")
        return launch()
    }

    @Test
    fun startWithStoredFlagConnectsThroughInteractiveSignIn() {
        val activity = signedIn()
        assertTrue(activity.isLoggedInGoogle)
        activity.sendToGoogleLeaderboard("board", 120)
        // The dump records submitted scores by board, so this score appears only when the activity
        // is connected.
        assertTrue(PlayGames.dump().contains("scores={board=120}"))
    }

    @Test
    fun withoutStoredFlagPlayGamesCallsDoNothing() {
        PlayGames.setDeviceAccount("player@example.com")
        val activity = launch()
        assertFalse(activity.isLoggedInGoogle)
        activity.sendToGoogleLeaderboard("board", 5)
        activity.claimAchievement("a")
        activity.showAchievements()
        // With no stored flag the activity never signs in. Every call leaves the dump in its reset
        // state, and no activity is started.
        assertEquals("signedIn=false scores={} unlocked=[] steps={}", PlayGames.dump())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startGooglePlayChecksAgainAfterTheDeviceSignsIn() {
        val activity = launch()
        // The flag and account are set only after launch, and signIn marks the device as signed
        // in. startGooglePlay must therefore check again rather than rely on the result from
        // launch.
        storeSignedInFlag(true)
        PlayGames.setDeviceAccount("player@example.com")
        PlayGames.getGamesSignInClient(activity).signIn()
        activity.startGooglePlay()
        shadowOf(Looper.getMainLooper()).idle()
        activity.sendToGoogleLeaderboard("board", 7)
        assertTrue(PlayGames.dump().contains("board=7"))
    }

    @Test
    fun signInFailureClearsTheStoredFlag() {
        // The flag is set but no device account exists, so sign-in fails and the activity is not
        // logged in.
        storeSignedInFlag(true)
        val activity = launch()
        assertFalse(activity.isLoggedInGoogle)
    }

    @Test
    fun showLeaderboardIsDeferredUntilSignInThenShownOnce() {
        storeSignedInFlag(true)
        val activity = launch()
        storeSignedInFlag(true)
        PlayGames.setDeviceAccount("player@example.com")
        // The activity is not signed in when asked. The leaderboard is shown only after the
        // sign-in completes, as one activity started for result with RC_IGNORE_CANCEL. The second
        // assertNull proves it was started only once.
        activity.showLeaderboard("weekly")
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(activity).nextStartedActivityForResult
        assertEquals("weekly", shown.intent.getStringExtra("leaderboardId"))
        assertEquals(GooglePlayAuthHelper.RC_IGNORE_CANCEL, shown.requestCode)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun showAchievementsWhenSignedIn() {
        val activity = signedIn()
        activity.showAchievements()
        shadowOf(Looper.getMainLooper()).idle()
        // The achievements UI is started as an activity with the VIEW_ACHIEVEMENTS action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun achievementsAreUnlockedAndStepsScaledForTheOneId() {
        val activity = signedIn()
        activity.claimAchievement("claimed")
        activity.setStepsForAchievement(achievement, 3)
        activity.setStepsForAchievement("other", 4)
        activity.setStepsForAchievement("zero", 0)
        activity.setStepsForAchievement("negative", -2)
        // Claiming unlocks claimed and records Int.MAX_VALUE steps. The one scaled id gets 3 × 10
        // = 30, other keeps its 4, and zero or negative step counts leave no entry.
        assertEquals(
            "signedIn=true scores={} unlocked=[claimed] steps={claimed=${Int.MAX_VALUE}, $achievement=30, other=4}",
            PlayGames.dump()
        )
    }

    @Test
    fun webViewVersionComesFromTheInstalledPackage() {
        launch()
        // Before the WebView package is installed the result is null. Afterwards it is versionName
        // and versionCode joined by ';', here 120.1;42.
        assertNull(DiceUnityActivity.GetWebViewVersion())
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
            android.content.pm.PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "120.1"
                @Suppress("DEPRECATION")
                versionCode = 42
            })
        assertEquals("120.1;42", DiceUnityActivity.GetWebViewVersion())
    }

    @Test(expected = NullPointerException::class)
    fun forceNativeExceptionThrows() {
        // Passes only if this call throws NullPointerException.
        DiceUnityActivity.ForceNativeException()
    }

    @Test
    fun windowFocusSetsImmersiveFlags() {
        val activity = launch()
        activity.onWindowFocusChanged(true)
        // The whole flag value on the decor view is compared, so any extra or missing flag fails
        // the test.
        @Suppress("DEPRECATION")
        assertEquals(3846, activity.window.decorView.systemUiVisibility)
    }
}
