/*
 * Holds the initialized SDK's shared parts for the banner, interstitial and rewarded manager
 * factories, and builds per-ad-unit pieces from them. createLoader wires a BidAdLoader to its own
 * BidApi at the config's auction endpoint. createTracker makes one AdLifecycleTracker per auction
 * and bid. Subclasses validate the ad unit against the config first, then call both.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

/**
 * What the banner, interstitial and rewarded manager factories share: the initialized SDK's parts
 * that each ad unit's auction and tracking use.
 */
internal abstract class AdManagerFactory(
    private val appKey: String,
    protected val config: Config,
    protected val adapterFactories: AdapterFactories,
    private val eventTracker: EventTracker,
    private val metricsTracker: MetricsTracker,
    private val winLossTracker: WinLossTracker,
    private val trackingFieldResolver: TrackingFieldResolver,
) {
    /**
     * Each call builds a new BidApi and BidRequestProvider. The bid response timeout and the
     * per-adapter load timeout both come from the ad unit, and maxRetries is fixed at 1.
     */
    protected fun createLoader(adUnit: Config.AdUnit, adType: AdType): BidAdLoader = BidAdLoader(
        appKey = appKey,
        adUnitId = adUnit.id,
        adType = adType,
        bidApi = BidApi(
            endpointUrl = config.auctionEndpointUrl,
            timeoutMillis = adUnit.bidResponseTimeoutMillis,
            maxRetries = 1,
            trackingFieldResolver = trackingFieldResolver,
            eventTracker = eventTracker,
        ),
        bidRequestProvider = BidRequestProvider(adapterFactories.bidRequestExtrasProviders),
        winLossTracker = winLossTracker,
        metricsTracker = metricsTracker,
        loadTimeoutMillis = adUnit.loadTimeoutMillis,
    )

    /**
     * Session metrics go to the shared SessionMetricsTracker.instance; the other trackers come in
     * through the constructor.
     */
    protected fun createTracker(auctionId: String, bid: Bid, adType: AdType) = AdLifecycleTracker(
        sessionMetricsTracker = SessionMetricsTracker.instance,
        metricsTracker = metricsTracker,
        eventTracker = eventTracker,
        winLossTracker = winLossTracker,
        auctionId = auctionId,
        bid = bid,
        adType = adType,
    )
}
