/*
 * Checks jsonToConfig. It covers ad unit types and banner refresh rates, bidder initData readable
 * by key, metrics flags that are left null when absent, and the winLossPayload map. It also checks
 * that validateBannerAdUnit rejects a unit of the wrong type, and that an unknown ad unit type or
 * missing required fields fail the whole parse with NETWORK_INVALID_RESPONSE.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigJsonTest {

    /**
     * All required top-level fields are present, so each test varies only the ad unit list spliced
     * into the array.
     */
    private fun json(adUnits: String) = """
        {"accountId":"a","appId":"b","sessionId":"s","auctionEndpointUrl":"u1","geoEndpointUrl":"u2",
         "trackingEndpointUrl":"u3","metricsEndpointUrl":"u4","winLossEndpointUrl":"u5",
         "adUnits":[$adUnits],
         "bidders":[{"networkName":"inmobi","initData":{"accountId":"acc","placementIds":["1","2"]}}],
         "metrics":{"networkCallsEnabled":true},
         "winLossPayload":{"price":"bid.price"}}
    """

    @Test
    fun readsAdUnitsBiddersAndMetrics() {
        val config = jsonToConfig(json("""{"id":"m","type":"mrec","refreshRateMillis":5000},{"id":"r","type":"rewarded"}""")).requireSuccess()

        val mrec = config.adUnits.getValue("m")
        assertEquals(AdType.Banner.MREC, mrec.toAdType())
        // An MREC unit is a Config.AdUnit.Banner and carries refreshRateMillis as a Long.
        assertEquals(5000L, (mrec as Config.AdUnit.Banner).refreshRateMillis)
        assertEquals(AdType.Rewarded, config.adUnits.getValue("r").toAdType())
        // Asking for the MREC unit "m" as a standard banner fails with INVALID_AD_UNIT, the same
        // error BannerTest expects for dice-mrec.
        val failure = config.validateBannerAdUnit("m", AdType.Banner.Standard) as CXResult.Failure
        assertEquals(CloudXErrorCode.INVALID_AD_UNIT, failure.error.code)

        val initData = config.bidders.getValue(AdNetwork("inmobi")).initData
        assertEquals("acc", initData.getString("accountId"))
        // The placementIds JSON array is read back as a string list from initData.
        assertEquals(listOf("1", "2"), initData.getStringArrayList("placementIds"))

        assertEquals(true, config.metrics.networkCallsEnabled)
        // networkCallsBidReqEnabled is missing from the JSON and stays null rather than defaulting
        // to false.
        assertNull(config.metrics.networkCallsBidReqEnabled)
        assertEquals(mapOf("price" to "bid.price"), config.winLossPayload)
    }

    @Test
    fun unknownAdUnitTypeOrMissingFieldIsInvalidResponse() {
        // One unit of the unknown type "native" fails the whole config instead of being skipped.
        val unknownType = jsonToConfig(json("""{"id":"x","type":"native"}""")) as CXResult.Failure
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, unknownType.error.code)
        val missing = jsonToConfig("""{"accountId":"a"}""") as CXResult.Failure
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, missing.error.code)
    }
}
