/*
 * Tests the adapter parts the SDK resolves for network "inmobi": the initializer, the bid-token
 * provider, the banner, interstitial and rewarded factories, and the mapping of request status
 * codes to error codes. Every adapter reports to an Events object, which records callbacks as
 * names, so each test compares one ordered list. initialize runs on the main dispatcher through
 * runOnMain with an account id in the init data, and the other tests call it first.
 */
package io.cloudx.adapter.inmobi

import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.sdk.InMobiSdk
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InMobiAdapterTest {
    private val network = AdNetwork("inmobi")
    private val adapters = resolveAdapters(network)
    private val placement = extras("placement_id" to "1700000000001")

    private fun initialize() = runOnMain { adapters.initializers.getValue(network).initialize(contextProvider.context, extras("accountId" to "inmobi-account"), false) }

    @Test
    fun initializesOnceFromInitDataAndGivesBidToken() {
        // Clearing the static accountId returns the network to an uninitialized state; before
        // initialization the extras provider yields null.
        resetField(InMobiSdk::class.java, "accountId", null)
        val app = contextProvider.context
        assertNull(runBlocking { adapters.bidRequestExtrasProviders.getValue(network).provideExtras(app) })

        // Init data without "accountId" fails with ADAPTER_INVALID_SERVER_EXTRAS and leaves the
        // network uninitialized, so the next call still runs.
        val missing = runOnMain { adapters.initializers.getValue(network).initialize(app, extras("tp" to "cloudx"), false) }
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, missing.failureOrNull()?.code)
        assertTrue(initialize() is CXResult.Success)
        // Initialized: a second call is skipped, so it needs no account id.
        assertTrue(runOnMain { adapters.initializers.getValue(network).initialize(app, extras(), true) } is CXResult.Success)

        // After initialization the provider's extras carry a non-empty "bid_token".
        val token = runBlocking { adapters.bidRequestExtrasProviders.getValue(network).provideExtras(app) }?.get("bid_token")
        assertTrue(!token.isNullOrEmpty())
    }

    @Test
    fun bannerAndMrecLoadAndShowAtTheAdViewSize() {
        initialize()
        val density = contextProvider.context.resources.displayMetrics.density
        // The container's view must be the size in dp times the display density, truncated; at
        // density 2.0 standard is 640×100 and MREC 600×500.
        for ((size, dp) in listOf(CloudXAdViewSize.standard to (320 to 50), CloudXAdViewSize.MREC to (300 to 250))) {
            val events = Events()
            val adapter = adapters.banners.getValue(network).create(contextProvider, "banner-unit", events, "<ad/>", placement, size, events)
            adapter.load()
            idleMain()
            assertEquals(listOf("load", "show", "impression", "click"), events.names)
            val params = events.views.single().layoutParams
            assertEquals((dp.first * density).toInt() to (dp.second * density).toInt(), params.width to params.height)
            // destroy must take the view back out through onRemove, leaving the container empty.
            adapter.destroy()
            assertTrue(events.views.isEmpty())
        }

        val empty = Events()
        // Empty markup must give exactly one no-fill error and no other callback.
        adapters.banners.getValue(network).create(contextProvider, "banner-unit", empty, "", placement, CloudXAdViewSize.standard, empty).load()
        idleMain()
        assertEquals(listOf("error ADAPTER_NO_FILL"), empty.names)
    }

    @Test
    fun interstitialAndRewardedLoadAndShow() {
        initialize()
        val activity = activity()
        val interstitial = Events()
        adapters.interstitials.getValue(network).create(contextProvider, "interstitial-unit", "<ad/>", placement, interstitial).run {
            load(); idleMain(); show(activity); idleMain()
        }
        assertEquals(listOf("load", "show", "impression", "click", "hide"), interstitial.names)

        val rewarded = Events()
        adapters.rewardedAds.getValue(network).create(contextProvider, "rewarded-unit", "<ad/>", placement, CloudXReward(), rewarded).run {
            // A show before load reports ADAPTER_AD_NOT_READY and nothing more, and the later load
            // and show then run the full sequence, including the reward.
            show(activity); load(); idleMain(); show(activity); idleMain()
        }
        assertEquals(listOf("error ADAPTER_AD_NOT_READY", "load", "show", "impression", "click", "reward", "hide"), rewarded.names)
    }

    @Test
    fun statusCodesMapAsConvertToCloudXErrorSays() {
        // NO_ERROR is not treated as success: it maps to ADAPTER_INTERNAL_ERROR.
        val expected = mapOf(
            StatusCode.NETWORK_UNREACHABLE to CloudXErrorCode.ADAPTER_NO_CONNECTION,
            StatusCode.NO_ERROR to CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
            StatusCode.SERVER_ERROR to CloudXErrorCode.ADAPTER_SERVER_ERROR,
            StatusCode.NO_FILL to CloudXErrorCode.ADAPTER_NO_FILL,
            StatusCode.AD_NO_LONGER_AVAILABLE to CloudXErrorCode.ADAPTER_AD_EXPIRED,
            StatusCode.REQUEST_INVALID to CloudXErrorCode.ADAPTER_BAD_REQUEST,
            StatusCode.REQUEST_TIMED_OUT to CloudXErrorCode.ADAPTER_TIMEOUT,
            StatusCode.REPETITIVE_LOAD to CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE,
            StatusCode.CONFIGURATION_ERROR to CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION,
        )
        expected.forEach { (status, code) ->
            val error = InMobiAdRequestStatus(status, "why").convertToCloudXError()
            assertEquals(status.name, code, error.code)
            assertEquals("[InMobi] code=$status, message=why", error.message)
        }
    }
}
