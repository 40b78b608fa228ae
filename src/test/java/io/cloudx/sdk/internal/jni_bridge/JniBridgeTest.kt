/*
 * Covers JniBridge entry points not tested elsewhere: the version string, a second initialize
 * after deinitialize, log level names, and user and app key-values and the hashed user id being
 * added to bid requests. tearDown restores INFO logging and stops the SDK and server, because
 * these settings outlast a single test.
 */
package io.cloudx.sdk.internal.jni_bridge

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdTestSupport
import io.cloudx.sdk.internal.ads.AdTestSupport.bidRequests
import io.cloudx.sdk.internal.ads.AdTestSupport.proxy
import io.cloudx.sdk.internal.ads.AdTestSupport.waitUntil
import io.cloudx.sdk.internal.testing.CXDebugConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JniBridgeTest {

    @After
    fun tearDown() {
        // setMinLogLevel changes global logger state, so it is reset to INFO for later tests.
        CXLogger.minLogLevel = CloudXLogLevel.INFO
        AdTestSupport.stop()
    }

    @Test
    fun reportsVersionAndInitializes() {
        // getVersion works before the SDK is started.
        assertEquals("2.0.1", JniBridge.getVersion())
        AdTestSupport.start()
        // AdTestSupport.start already initialized the SDK with the "init" listener, whose callback
        // is the first recorded call.
        CXDebugConfig.deinitialize()
        assertFalse(JniBridge.isInitialized())
        // A null plugin version is accepted.
        JniBridge.initialize("dice-app-key", null, proxy(CloudXInitializationListener::class.java, "again"))
        waitUntil { JniBridge.isInitialized() }
        assertEquals(listOf("init.onInitialized(CXSdkConfiguration)", "again.onInitialized(CXSdkConfiguration)"), AdTestSupport.calls)
    }

    @Test
    fun setMinLogLevelTakesNamesInAnyCaseAndIgnoresUnknownOnes() {
        // Level names match in any case, and an unknown name such as "loud" leaves the level
        // unchanged.
        JniBridge.setMinLogLevel("debug")
        assertEquals(CloudXLogLevel.DEBUG, CXLogger.minLogLevel)
        JniBridge.setMinLogLevel("Error")
        assertEquals(CloudXLogLevel.ERROR, CXLogger.minLogLevel)
        JniBridge.setMinLogLevel("loud")
        assertEquals(CloudXLogLevel.ERROR, CXLogger.minLogLevel)
    }

    @Test
    fun keyValuesGoWithTheNextBidRequestUntilCleared() {
        AdTestSupport.start()
        // Each value set here goes into the next bid request: the hashed id as user.id, user pairs
        // under user.ext.data, and app pairs under app.ext.data.
        JniBridge.setHashedUserId("5e884898da")
        JniBridge.setUserKeyValue("level", "12")
        JniBridge.setAppKeyValue("build", "beta")
        loadInterstitial()
        val request = bidRequests().last()
        assertEquals("5e884898da", request.getJSONObject("user").getString("id"))
        assertEquals("12", request.getJSONObject("user").getJSONObject("ext").getJSONObject("data").getString("level"))
        assertEquals("beta", request.getJSONObject("app").getJSONObject("ext").getJSONObject("data").getString("build"))

        // Clearing removes the hashed user id along with both key-value maps. The interstitial is
        // destroyed so that loading it again sends a new bid request.
        JniBridge.clearAllKeyValues()
        JniBridge.destroyInterstitial("dice-interstitial")
        loadInterstitial()
        val cleared = bidRequests().last()
        assertFalse(cleared.getJSONObject("user").has("id"))
        assertEquals(0, cleared.getJSONObject("user").getJSONObject("ext").getJSONObject("data").length())
        assertEquals(0, cleared.getJSONObject("app").getJSONObject("ext").getJSONObject("data").length())
    }

    private fun loadInterstitial() {
        // Waits only for a new bid request, not for the ad to load.
        val sent = bidRequests().size
        JniBridge.loadInterstitial("dice-interstitial", proxy(CloudXInterstitialListener::class.java, "inter"),
            proxy(CloudXAdRevenueListener::class.java, "revenue"))
        waitUntil { bidRequests().size > sent }
    }
}
