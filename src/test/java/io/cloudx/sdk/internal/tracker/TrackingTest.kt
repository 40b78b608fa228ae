/*
 * Checks three things: that tracking payloads follow the configured field paths, that win/loss
 * fields map to event values and drop unresolved ones, and that the metrics tracker filters calls
 * and caps its queue. All the tests share one config and a resolver that holds geo data and the
 * bid response for auction auc.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.config.jsonToConfig
import io.cloudx.sdk.internal.geo.GeoData
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.tracker.winloss.BidLifecycleEvent
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.tracker.winloss.WinLossFieldResolver
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    /**
     * The six tracker paths set the order of the payload fields. bid.missing resolves to nothing,
     * so it ends each payload as an empty field, and maxQueueSize 2 is the cap the metrics test
     * reaches.
     */
    private val config = jsonToConfig(
        """{"accountId":"acc","appId":"app","sessionId":"sess","auctionEndpointUrl":"u","geoEndpointUrl":"u",
            "trackingEndpointUrl":"u","metricsEndpointUrl":"u","winLossEndpointUrl":"u",
            "metrics":{"networkCallsEnabled":true,"networkCallsBidReqEnabled":true,"maxQueueSize":2},
            "trackers":["sdk.sessionId","sdk.auctionId","bid.price","bidResponse.seatbid.1.seat","geo.country","bid.missing"]}"""
    ).requireSuccess()

    private val resolver = TrackingFieldResolver(config).apply {
        setGeoData(GeoData(mapOf("country" to "US"), emptyMap(), null))
        setResponseData("auc", JSONObject(
            """{"id":"auc","seatbid":[{"seat":"vungle","bid":[{"id":"b1","price":1.5}]},{"seat":"inmobi","bid":[{"id":"b2","price":0.5}]}]}"""
        ))
    }

    @Test
    fun payloadTakesTheConfiguredFieldsOfTheBidItsAuctionAndGeo() {
        // b2 resolves to price 0.5, and seatbid.1 picks the second seat, inmobi; the six values
        // are joined by semicolons.
        assertEquals("sess;auc;0.5;inmobi;US;", resolver.buildPayload("auc", "b2"))
        // With no auction or bid, only the session and geo fields keep values.
        assertEquals("sess;;;;US;", resolver.buildPayload(null, null))
    }

    @Test
    fun winLossPayloadMapsEventValuesAndLeavesOutMissingOnes() {
        // Keys whose path resolves to nothing, such as none, are absent from the result rather
        // than mapped to null.
        val fields = WinLossFieldResolver(
            mapOf("price" to "bid.price", "event" to "sdk.event", "reason" to "sdk.lossReason", "code" to "sdk.errorCode", "none" to "bid.none"),
            resolver,
        )
        val bid = Bid("b1", AdNetwork("vungle"), "<ad>", 1.5, 1)
        // INTERNAL_ERROR maps to reason 1 and LOAD_FAILED to load_failed.
        assertEquals(
            mapOf("price" to 1.5, "event" to "load_failed", "reason" to 1, "code" to CloudXErrorCode.ADAPTER_TIMEOUT.code),
            fields.buildWinLossPayload("auc", bid, LossReason.INTERNAL_ERROR, BidLifecycleEvent.LOAD_FAILED, CloudXErrorCode.ADAPTER_TIMEOUT.toCloudXError()),
        )
    }

    @Test
    fun metricsNeedBothFlagsAndTheQueueKeepsTheNewest() {
        val tracker = MetricsTracker("acc", config.metrics, PayloadBuilder(resolver), EventTrackerBulkApi("http://127.0.0.1:9/"), CoroutineScope(Job()))
        tracker.trackNetworkCall(MetricsType.Network.GeoApi)
        tracker.trackMethodCall(MetricsType.Method.SdkInitMethod)
        // With this config, neither the geo call nor the method call is queued.
        assertEquals(0, tracker.queueSize())
        repeat(3) { tracker.trackNetworkCall(MetricsType.Network.BidRequest) }
        // Three bid requests leave two entries, the maxQueueSize set in the config.
        assertEquals(2, tracker.queueSize())
        tracker.stop()
    }
}
