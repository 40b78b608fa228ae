/*
 * Checks jsonToBidResponse. A valid response yields its auction id and the bids in rank order,
 * each with its seat as the AdNetwork, its price, and its adapter_extras as server extras. A
 * response that cannot be read yields NETWORK_INVALID_RESPONSE and sends an "error" event through
 * the EventTracker built here.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdTestSupport.events
import io.cloudx.sdk.internal.ads.AdTestSupport.waitUntil
import io.cloudx.sdk.internal.config.jsonToConfig
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AdServer

@RunWith(RobolectricTestRunner::class)
class BidResponseTest {

    /**
     * Built on first use. A minimal config with every endpoint set to "u" is enough, because only
     * the bulk events API is pointed at a real URL: the base URL from AdServer.start() plus
     * "/events".
     */
    private val eventTracker by lazy {
        val config = jsonToConfig("""{"accountId":"acc","appId":"app","sessionId":"s","auctionEndpointUrl":"u",
            "geoEndpointUrl":"u","trackingEndpointUrl":"u","metricsEndpointUrl":"u","winLossEndpointUrl":"u"}""").requireSuccess()
        EventTracker("acc", PayloadBuilder(TrackingFieldResolver(config)), EventTrackerBulkApi(AdServer.start() + "/events"))
    }

    @Test
    fun bidsAreRankedAndCarryTheirSeatAndAdapterExtras() {
        val response = jsonToBidResponse(
            """{"id":"auc","seatbid":[
              {"seat":"vungle","bid":[{"id":"b2","price":0.8,"adm":"<v>","ext":{"cloudx":{"rank":2,"adapter_extras":{"placement_id":"P2"}}}}]},
              {"seat":"inmobi","bid":[{"id":"b1","price":1.25,"adm":"<i>","ext":{"cloudx":{"rank":1,"adapter_extras":{"placement_id":"1001"}}}}]}]}""",
            eventTracker,
        ).requireSuccess()
        assertEquals("auc", response.auctionId)
        // b1 is listed second but has rank 1, so it comes first in the ranked list.
        assertEquals(listOf("b1", "b2"), response.bids.map { it.id })
        assertEquals(listOf(AdNetwork("inmobi"), AdNetwork("vungle")), response.bids.map { it.adNetwork })
        // adapter_extras under ext.cloudx become the bid's serverExtras.
        assertEquals("1001", response.bids[0].serverExtras.getString("placement_id"))
        assertEquals(1.25, response.bids[0].price, 0.0)
    }

    @Test
    fun anUnreadableResponseIsAnInvalidResponseAndIsReported() {
        val errors = events("error")
        // A response without an auction id fails with NETWORK_INVALID_RESPONSE. The matching error
        // event is sent on its own, so the test waits for the server's count to rise.
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, jsonToBidResponse("""{"seatbid":[]}""", eventTracker).failureOrNull()!!.code)
        waitUntil { events("error") > errors }
    }
}
