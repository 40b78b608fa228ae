/*
 * Tests the adapter parts the SDK resolves for network "vungle": a once-only initializer that
 * needs an app id, the bid token it enables, and load and show for banner, interstitial and
 * rewarded ads. Callbacks are recorded in Events and compared as ordered name lists. The
 * initialize helper runs on the main dispatcher with an app id and is called first by the ad test.
 */
package io.cloudx.adapter.vungle

import com.vungle.ads.VungleAds
import io.cloudx.adapter.Events
import io.cloudx.adapter.activity
import io.cloudx.adapter.contextProvider
import io.cloudx.adapter.extras
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.resetField
import io.cloudx.adapter.resolveAdapters
import io.cloudx.adapter.runOnMain
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {
    private val network = AdNetwork("vungle")
    private val adapters = resolveAdapters(network)
    private val placement = extras("placement_id" to "PLACEMENT-1")

    private fun initialize() = runOnMain { adapters.initializers.getValue(network).initialize(contextProvider.context, extras("appId" to "vungle-app"), false) }

    @Test
    fun initializesOnceFromInitDataAndGivesBidToken() {
        // Both the static appId and the Initializer's private initialized flag are reset by
        // reflection, since the once-only guard would otherwise skip the failing first call.
        resetField(VungleAds::class.java, "appId", null)
        (Initializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        val app = contextProvider.context
        assertNull(runBlocking { adapters.bidRequestExtrasProviders.getValue(network).provideExtras(app) })

        // Empty init data fails with ADAPTER_INVALID_SERVER_EXTRAS before the guard flag is set,
        // so the next call can still succeed.
        val missing = runOnMain { adapters.initializers.getValue(network).initialize(app, extras(), false) }
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, missing.failureOrNull()?.code)
        assertTrue(initialize() is CXResult.Success)
        // Initialized: a second call is skipped, so it needs no app id.
        assertTrue(runOnMain { adapters.initializers.getValue(network).initialize(app, extras(), false) } is CXResult.Success)

        val token = runBlocking { adapters.bidRequestExtrasProviders.getValue(network).provideExtras(app) }?.get("bid_token")
        assertTrue(!token.isNullOrEmpty())
    }

    @Test
    fun bannerInterstitialAndRewardedLoadAndShow() {
        initialize()
        val banner = Events()
        // The same Events object serves as both the container and the listener, so it records both
        // the view and the callback names.
        adapters.banners.getValue(network).create(contextProvider, "banner-unit", banner, "<ad/>", placement, CloudXAdViewSize.standard, banner).load()
        idleMain()
        assertEquals(listOf("load", "show", "impression", "click"), banner.names)
        assertEquals(1, banner.views.size)

        val activity = activity()
        val interstitial = Events()
        adapters.interstitials.getValue(network).create(contextProvider, "interstitial-unit", "<ad/>", placement, interstitial).run {
            load(); idleMain(); show(activity); idleMain()
        }
        assertEquals(listOf("load", "show", "impression", "click", "hide"), interstitial.names)

        val rewarded = Events()
        adapters.rewardedAds.getValue(network).create(contextProvider, "rewarded-unit", "<ad/>", placement, CloudXReward(), rewarded).run {
            // A show before load reports only ADAPTER_AD_NOT_READY; the later load and show run
            // the full sequence, ending in reward and hide.
            show(activity); load(); idleMain(); show(activity); idleMain()
        }
        assertEquals(listOf("error ADAPTER_AD_NOT_READY", "load", "show", "impression", "click", "reward", "hide"), rewarded.names)

        val empty = Events()
        // Empty interstitial markup must give one no-fill error and no load.
        adapters.interstitials.getValue(network).create(contextProvider, "interstitial-unit", "", placement, empty).load()
        idleMain()
        assertEquals(listOf("error ADAPTER_NO_FILL"), empty.names)
    }
}
