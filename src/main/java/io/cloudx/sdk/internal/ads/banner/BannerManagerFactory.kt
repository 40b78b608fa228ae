/*
 * Builds a BannerManager for a banner or MREC ad unit once the config validates the ad unit as
 * that type; a validation failure is returned unchanged. The manager gets a loader from the base
 * factory, the ad unit's refresh interval, and an adapter lambda that looks up the bid's network
 * among the banner factories. That lambda passes the shared container, the bid's adm and extras,
 * and the view size.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdListener
import io.cloudx.sdk.internal.ads.AdManagerFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.validateBannerAdUnit
import io.cloudx.sdk.internal.context.ContextProvider
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Makes the manager of a banner or MREC ad unit once the config knows it as that type.
 */
internal class BannerManagerFactory(
    appKey: String,
    config: Config,
    adapterFactories: AdapterFactories,
    eventTracker: EventTracker,
    metricsTracker: MetricsTracker,
    winLossTracker: WinLossTracker,
    trackingFieldResolver: TrackingFieldResolver,
) : AdManagerFactory(appKey, config, adapterFactories, eventTracker, metricsTracker, winLossTracker, trackingFieldResolver) {

    fun create(
        adUnitId: String,
        adType: AdType.Banner,
        container: CloudXAdViewAdapterContainer,
        listener: AdListener,
    ): CXResult<BannerManager> {
        // The cast relies on validateBannerAdUnit returning a Banner ad unit on success;
        // refreshRateMillis is read from that type.
        val adUnit = when (val result = config.validateBannerAdUnit(adUnitId, adType)) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value as Config.AdUnit.Banner
        }
        // MREC maps to 300x250 dp; Standard, the only other Banner kind, maps to 320x50.
        val size = if (adType == AdType.Banner.MREC) CloudXAdViewSize.MREC else CloudXAdViewSize.standard
        // A bid whose network has no banner factory gets a null adapter, which BidAdLoader logs,
        // reports as LOAD_FAILED and skips.
        return CXResult.Success(
            BannerManager(
                adUnitId = adUnitId,
                loader = createLoader(adUnit, adType),
                refreshMillis = adUnit.refreshRateMillis,
                createTracker = { auctionId, bid -> createTracker(auctionId, bid, adType) },
                createAdapter = { bid, adapterListener ->
                    adapterFactories.banners[bid.adNetwork]?.create(
                        ContextProvider.instance, adUnitId, container, bid.adm, bid.serverExtras, size, adapterListener,
                    )
                },
                listener = listener,
            )
        )
    }
}
