/*
 * Robolectric tests drive the bridge through rig.perform, which takes an action name and a JSON
 * argument string. They check the outcome in the requests the rig records, the SDK's storage and
 * feature flag, the activity on top, and the messages collected on UnityPlayer. setHandshake and
 * setStatus edit SupportServer.data before the call that reads it, so a handshake or status reply
 * carries the chosen config or command. Timed work such as the resync or the heartbeat is reached
 * by advancing the main looper with idleFor, and rig.await then waits for the background result.
 */
package com.helpshift.bridge

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.JsonParser
import com.helpshift.SupportRig
import com.helpshift.solutionloadersdk.SolutionLoaderSDK
import com.helpshift.solutionloadersdk.ui.SolutionActivity
import com.unity3d.player.UnityPlayer
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.SupportServer

@RunWith(RobolectricTestRunner::class)
class SolutionLoaderSDKBridgeTest {
    /**
     * JUnit 4 builds a new test object for each test method, so every test gets its own rig.
     */
    private val rig = SupportRig()

    /**
     * Walks a dotted path below handshake.data.config and sets the last key to value parsed as
     * JSON, so "true" becomes a boolean rather than a string; for example ("killswitch.enabled",
     * "true") sets config.killswitch.enabled. Every key except the last must already name an
     * object, because a missing one leaves config null for the next step.
     */
    private fun setHandshake(path: String, value: String) {
        var config = SupportServer.data.getAsJsonObject("handshake").getAsJsonObject("data").getAsJsonObject("config")
        val keys = path.split(".")
        // Only the parent keys are walked here; the last key is the one that gets written.
        keys.dropLast(1).forEach { config = config.getAsJsonObject(it) }
        config.add(keys.last(), JsonParser.parseString(value))
    }

    /**
     * The command written here is what the next status reply carries, so it takes effect on the
     * following heartbeat and not on one already answered.
     */
    private fun setStatus(command: String) {
        SupportServer.data.getAsJsonObject("status").getAsJsonObject("data").addProperty("command", command)
    }

    @Test
    fun initializeDiscoversHandshakesAndSyncsNotifications() {
        rig.initialize()

        // The last segment of the discovery path is the SHA-256 of "dice" in lowercase hex, two
        // digits per byte from %02x.
        val hash = MessageDigest.getInstance("SHA-256").digest("dice".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(listOf("GET /api/discovery/com.cydero.yux/$hash"), rig.requests("/api/discovery"))
        assertEquals(1, rig.requests("/api/v1/handshake").size)
        // The handshake fills the map from solution id to URL that showSolution checks against
        // later.
        assertEquals(mapOf("faq" to rig.url("faq"), "refund" to rig.url("refund")), SolutionLoaderSDK.storage.getAuthorizedSolutions())
        assertEquals(true, SolutionLoaderSDK.isFeatureEnabled.value)
        // The three notifications are stored as pending during initialization, before any
        // notification action runs.
        assertEquals(listOf("n1", "n2", "n3"), SolutionLoaderSDK.storage.getPendingNotifications().map { it.id })
    }

    @Test
    fun authorizedSolutionsAreFetchedAgainEveryTwelveHours() {
        rig.initialize()
        // Swapping the list after the first handshake means only a second handshake can make
        // billing appear in storage.
        SupportServer.data.getAsJsonObject("handshake").getAsJsonObject("data").add("authorizedSolutions",
            JsonParser.parseString("""[{"solutionId":"billing","solutionUrl":"https://pages.example/billing"}]"""))

        // After 11 hours the count must still be one; waitFor(200) gives a premature request time
        // to show up before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(11))
        rig.host.waitFor(200)
        assertEquals(1, rig.requests("/api/v1/handshake").size)
        // One more hour brings the total to 12 and triggers the resync; rig.await then polls until
        // storage holds only billing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))

        rig.await("resync") { SolutionLoaderSDK.storage.getAuthorizedSolutions() == mapOf("billing" to "https://pages.example/billing") }
    }

    @Test
    fun showSolutionOpensOnlyAnAuthorizedSolution() {
        rig.initialize()

        // "unknown" is not in the authorized map, so no SolutionActivity may open.
        rig.perform("showSolution", """{"solutionId":"unknown","style":0,"showClose":1,"jwtToken":"jwt-1"}""")
        assertFalse(rig.host.top is SolutionActivity)

        // style 1 goes through as the int extra "style", showClose 1 becomes the boolean extra
        // true, and the jwtToken is stored in the data source under "token".
        rig.perform("showSolution", """{"solutionId":"faq","style":1,"showClose":1,"jwtToken":"jwt-1"}""")
        val intent = (rig.host.top as SolutionActivity).intent
        assertEquals(rig.url("faq"), intent.getStringExtra("url"))
        assertEquals(1, intent.getIntExtra("style", -1))
        assertTrue(intent.getBooleanExtra("showClose", false))
        assertEquals("jwt-1", SolutionLoaderSDK.dataSource!!.getContextData(listOf("token"))["token"])
    }

    @Test
    fun debugModeUsesTheIdAsTheUrl() {
        // With debug mode on, an id that is a URL opens directly even though it is not among the
        // authorized solutions.
        rig.initialize(isDebugMode = true)

        rig.perform("showSolution", """{"solutionId":"https://pages.example/try","style":0,"showClose":0}""")

        assertEquals("https://pages.example/try", (rig.host.top as SolutionActivity).intent.getStringExtra("url"))
    }

    @Test
    fun killSwitchShowsTheNoticeInsteadOfASolution() {
        // This must run before initialize so that the first handshake already carries the kill
        // switch and the feature flag starts false.
        setHandshake("killswitch.enabled", "true")
        rig.initialize(handleAlert = true)
        assertEquals(false, SolutionLoaderSDK.isFeatureEnabled.value)

        rig.perform("showSolution", """{"solutionId":"faq","style":0,"showClose":1}""")

        assertFalse(rig.host.top is SolutionActivity)
        // Instead of opening the page, the bridge shows an alert carrying this notice text.
        assertEquals("Support is down for maintenance.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun supportTogglePollsStatusAndActsOnItsCommandUntilClosed() {
        // Set before the toggle so that the first heartbeat already answers featureDisabled, which
        // the test expects to show as an alert dialog.
        setStatus("featureDisabled")
        rig.initialize()

        rig.perform("supportToggle", """{"isOpen":true}""")
        rig.await("first heartbeat") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(1, rig.requests("/api/v1/status/device-1").size)

        setStatus("openSolution")
        // The next heartbeat has to fall within the 1000 ms advanced here; it picks up
        // openSolution and opens the refund solution.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        rig.await("second heartbeat") { rig.host.top is SolutionActivity }
        assertEquals(rig.url("refund"), rig.host.top.intent.getStringExtra("url"))

        // Once closed, a further 3000 ms must bring no third status request, so polling has
        // stopped.
        rig.perform("supportToggle", """{"isOpen":false}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        rig.host.waitFor(200)
        assertEquals(2, rig.requests("/api/v1/status/device-1").size)
    }

    @Test
    fun appResumeSendsOneHeartbeat() {
        rig.initialize()
        // The process lifecycle is cast to LifecycleRegistry so the test can feed it events by
        // hand.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

        // ON_STOP followed by ON_RESUME stands for leaving and returning to the app; exactly one
        // status request must follow, and waitFor(200) leaves room for a second one to be caught.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

        rig.await("heartbeat") { rig.requests("/api/v1/status/device-1").isNotEmpty() }
        rig.host.waitFor(200)
        assertEquals(1, rig.requests("/api/v1/status/device-1").size)
    }

    @Test
    fun sendContextUpdateKeepsTheTokenAndReachesTheOpenPage() {
        rig.initialize()
        rig.perform("showSolution", """{"solutionId":"faq","style":0,"showClose":0,"jwtToken":"jwt-1"}""")

        // The update's token, jwt-2, replaces jwt-1 in the data source, and the whole object is
        // forwarded to the open page.
        rig.perform("sendContextUpdate", """{"token":"jwt-2","level":12}""")

        assertEquals("jwt-2", SolutionLoaderSDK.dataSource!!.getContextData(listOf("token"))["token"])
        val script = shadowOf(rig.webView()).lastEvaluatedJavascript
        // The script is passed as the failure message, so a mismatch shows what was actually
        // evaluated.
        assertTrue(script, script.contains("""window.HelpshiftSolutionLoader.receiveUpdate({"token":"jwt-2","level":12})"""))
    }

    @Test
    fun checkForNotificationSendsOneItemPerSolution() {
        rig.initialize()

        rig.perform("checkForNotification", "{}")
        rig.await("OnNotifications") { UnityPlayer.sentMessages.isNotEmpty() }

        // limit = 3 keeps the spaces inside the JSON message from splitting it further.
        val (target, method, message) = UnityPlayer.sentMessages.single().split(" ", limit = 3)
        assertEquals("pfVipSocialButtonSolutionLoaderSDKListener OnNotifications", "$target $method")
        val items = JSONArray(message)
        // n1 and n2 both belong to faq and n3 to refund, so one item per solution gives n2 for faq
        // and n3 for refund, and n1 is left out.
        assertEquals(listOf("n2" to "Your ticket was closed.", "n3" to "Your refund was sent."),
            (0 until items.length()).map { items.getJSONObject(it).let { o -> o.getString("id") to o.getString("message") } })
        // The timestamp must be ISO-8601 in UTC with milliseconds, as in 2020-01-02T03:04:05.678Z.
        assertTrue(items.getJSONObject(0).getString("timestamp").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
    }

    @Test
    fun unknownActionAndBadInputAreReportedToUnity() {
        // This runs without initialize. An unknown action name gives OnUnknownAction, a missing
        // style gives OnError with the JSON library's missing-key message, and text that is not
        // JSON gives an OnError whose message only the prefix check covers.
        rig.perform("openInbox", "{}")
        rig.perform("showSolution", """{"solutionId":"faq"}""")
        rig.perform("showSolution", "not json")

        val listener = "pfVipSocialButtonSolutionLoaderSDKListener"
        assertEquals(listOf(
            "$listener OnUnknownAction Unknown Action Name",
            "$listener OnError {\"status\":\"error\",\"message\":\"No value for style\"}"
        ), UnityPlayer.sentMessages.take(2))
        assertTrue(UnityPlayer.sentMessages[2].startsWith("$listener OnError {\"status\":\"error\""))
    }
}
