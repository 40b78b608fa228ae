/*
 * Tests SDK initialization through JniBridge against AdServer. It covers a single config request
 * until deinitialize, the error codes for bad keys, a disabled SDK and an unreachable server,
 * metrics posting, and a win/loss event persisted after a 503 and sent on the next start. setUp
 * starts the server and deinitializes so each test begins from Uninitialized. The local initialize
 * and waitFor helpers run the main looper until the listener answers.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Looper
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkConfiguration
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.jni_bridge.JniBridge
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.winloss.BidLifecycleEvent
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AdServer

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    /**
     * The instance is read on every use rather than held in a field.
     */
    private val sdk get() = CXSdk.getInstance()

    @Before
    fun setUp() {
        AdServer.start()
        CXDebugConfig.deinitialize()
    }

    /** Initializes with [appKey] as Unity does; the listener's answer: the configuration or the error. */
    private fun initialize(appKey: String): Any {
        var answer: Any? = null
        JniBridge.initialize(appKey, "unity-1.0", object : CloudXInitializationListener {
            override fun onInitialized(sdkConfiguration: CXSdkConfiguration) { answer = sdkConfiguration }
            override fun onInitializationFailed(cxError: CloudXError) { answer = cxError }
        })
        // The answer is set on the main looper, which waitFor runs.
        waitFor { answer != null }
        return answer!!
    }

    private fun waitFor(millis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        // Stops on success or timeout, then asserts, so a timeout fails with "timed out".
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    @Test
    fun initializesOnceUntilDeinitialized() {
        val configRequests = AdServer.received("/sdk").size
        // onInitialized receives the CXSdkConfiguration object itself, so the test compares with
        // it directly.
        assertEquals(CXSdkConfiguration, initialize("dice-app-key"))
        val config = sdk.sdkContext!!.config
        assertTrue(config.adUnits["dice-mrec"] is Config.AdUnit.MREC)
        assertEquals("vungle-dice-app", config.bidders[AdNetwork("vungle")]!!.initData.getString("appId"))
        assertTrue(AdServer.received("/sdk").last().contains("\"pluginVersion\":\"unity-1.0\""))

        // A second initialize while already initialized answers without another /sdk request.
        assertEquals(CXSdkConfiguration, initialize("dice-app-key"))
        assertEquals(configRequests + 1, AdServer.received("/sdk").size)

        CXDebugConfig.deinitialize()
        // deinitialize returns the state to Uninitialized right away.
        assertEquals(InitializationState.Uninitialized, sdk.initState.value)
    }

    @Test
    fun failsForBlankKeyUnknownKeyDisabledSdkAndServerDown() {
        // A blank key, an unknown key and a disabled key each fail with their own code.
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, (initialize(" ") as CloudXError).code)
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, (initialize("unknown-key") as CloudXError).code)
        assertEquals(CloudXErrorCode.SDK_DISABLED, (initialize("disabled-app-key") as CloudXError).code)
        AdServer.stop()
        try {
            assertEquals(CloudXErrorCode.NETWORK_ERROR, (initialize("dice-app-key") as CloudXError).code)
        } finally {
            // The server is restarted even if the assertion fails, and the success that follows
            // shows a failed attempt leaves the SDK free to initialize again.
            AdServer.start()
        }
        assertEquals(InitializationState.Uninitialized, sdk.initState.value)
        assertEquals(CXSdkConfiguration, initialize("dice-app-key"))
    }

    @Test
    fun metricsReachTheServer() {
        val sent = AdServer.received("/metrics").size
        initialize("dice-app-key")
        waitFor { AdServer.received("/metrics").size > sent }
        assertTrue(AdServer.received("/metrics").last().contains("\"type\":\"sdkmetrics\""))
    }

    @Test
    fun winLossEventFailingWithServerErrorIsSentOnNextStart() {
        initialize("dice-app-key")
        // The store uses the same file InitializationService reads, with identity transforms, so
        // the next initialize finds the event this tracker saves there.
        val store = CXPendingEventStore(File(ApplicationContext().filesDir, InitializationService.PENDING_WIN_LOSS_FILE), { it }, { it })
        val tracker = WinLossTracker.create("dice-app-key", sdk.sdkContext!!.config.winLossEndpointUrl,
            mapOf("auctionId" to "sdk.auctionId", "event" to "sdk.event"), TrackingFieldResolver(sdk.sdkContext!!.config), store)
        val bid = Bid("bid-7", AdNetwork("vungle"), "<ad>", 1.0, 1)
        // With /winloss answering 503, the send fails and the event is written to the pending file
        // instead. The failure is switched off in finally.
        AdServer.failWith("/winloss", 503)
        try {
            tracker.sendEvent("auction-7", bid, BidLifecycleEvent.RENDER_SUCCESS, LossReason.BID_WON)
            waitFor { File(ApplicationContext().filesDir, InitializationService.PENDING_WIN_LOSS_FILE).exists() }
        } finally {
            AdServer.failWith("/winloss", 0)
        }
        assertTrue(AdServer.received("/winloss").none { it.contains("auction-7") })

        CXDebugConfig.deinitialize()
        // Deinitializing and initializing again makes InitializationService send the saved event,
        // found by its auction id.
        initialize("dice-app-key")
        waitFor { AdServer.received("/winloss").any { it.contains("auction-7") } }
        assertTrue(AdServer.received("/winloss").any { it.contains("\"event\":\"render_success\"") })
    }
}
