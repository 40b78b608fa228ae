package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * The SDK configuration the init server answers with.
 */
data class Config(
    val accountId: String,
    val appId: String,
    val sessionId: String,
    val auctionEndpointUrl: String,
    val geoEndpointUrl: String,
    val trackingEndpointUrl: String,
    val metricsEndpointUrl: String,
    val winLossEndpointUrl: String,
    val adUnits: Map<String, AdUnit>,
    val bidders: Map<AdNetwork, Bidder>,
    val geoHeaders: List<GeoHeader>,
    val metrics: MetricsConfig,
    /** Field paths whose values make an event's payload, in order (see TrackingFieldResolver). */
    val trackers: List<String>,
    /** Win/loss body: key -> field path (see WinLossFieldResolver). */
    val winLossPayload: Map<String, String>,
) {
    /**
     * An ad unit: how long its auction and its adapter's load may take; banners also refresh.
     */
    sealed class AdUnit(
        val id: String,
        val bidResponseTimeoutMillis: Long,
        val loadTimeoutMillis: Long,
    ) {
        open class Banner(id: String, bidResponseTimeoutMillis: Long, loadTimeoutMillis: Long, val refreshRateMillis: Long) :
            AdUnit(id, bidResponseTimeoutMillis, loadTimeoutMillis)

        class MREC(id: String, bidResponseTimeoutMillis: Long, loadTimeoutMillis: Long, refreshRateMillis: Long) :
            Banner(id, bidResponseTimeoutMillis, loadTimeoutMillis, refreshRateMillis)

        class Interstitial(id: String, bidResponseTimeoutMillis: Long, loadTimeoutMillis: Long) :
            AdUnit(id, bidResponseTimeoutMillis, loadTimeoutMillis)

        class Rewarded(id: String, bidResponseTimeoutMillis: Long, loadTimeoutMillis: Long) :
            AdUnit(id, bidResponseTimeoutMillis, loadTimeoutMillis)
    }

    data class Bidder(val adNetwork: AdNetwork, val initData: Bundle)

    /** A geo endpoint response header ([source]) and the geo field it gives ([target]). */
    data class GeoHeader(val source: String, val target: String)

    data class MetricsConfig(
        val sendIntervalSeconds: Long,
        val sdkApiCallsEnabled: Boolean?,
        val networkCallsEnabled: Boolean?,
        val networkCallsInitSdkReqEnabled: Boolean?,
        val networkCallsAdapterInitEnabled: Boolean?,
        val networkCallsGeoReqEnabled: Boolean?,
        val networkCallsBidReqEnabled: Boolean?,
        val networkCallsAdapterLoadEnabled: Boolean?,
        val networkCallsTimeToFirstAdEnabled: Boolean?,
        val sampleRate: Double,
        val maxQueueSize: Int,
    )
}
