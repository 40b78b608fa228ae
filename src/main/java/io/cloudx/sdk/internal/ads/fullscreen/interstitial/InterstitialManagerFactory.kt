/*
 * Builds the FullscreenAdManager for an interstitial ad unit once the config validates it as one;
 * a failed validation is returned as is, and no manager is made. The manager is typed to
 * CloudXInterstitialAdapter. Its lambdas create an adapter from the interstitial factory
 * registered for the bid's network, using the bid's adm and server extras, then load it, show it
 * with the given activity and destroy it.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdListener
import io.cloudx.sdk.internal.ads.AdManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.context.ContextProvider
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Makes the manager of an interstitial ad unit once the config knows it as one.
 */
internal class InterstitialManagerFactory(
    appKey: String,
    config: Config,
    adapterFactories: AdapterFactories,
    eventTracker: EventTracker,
    metricsTracker: MetricsTracker,
    winLossTracker: WinLossTracker,
    trackingFieldResolver: TrackingFieldResolver,
) : AdManagerFactory(appKey, config, adapterFactories, eventTracker, metricsTracker, winLossTracker, trackingFieldResolver) {

    /**
     * No placement or custom data reaches the auction: the manager passes null for both to the
     * loader.
     */
    fun create(adUnitId: String, listener: AdListener): CXResult<FullscreenAdManager<CloudXInterstitialAdapter>> {
        val adUnit = when (val result = config.validateInterstitialAdUnit(adUnitId)) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value
        }
        // A bid whose network has no interstitial factory gets a null adapter. BidAdLoader then
        // reports it as LOAD_FAILED with INTERNAL_ERROR and tries the next-ranked bid.
        return CXResult.Success(
            FullscreenAdManager(
                adUnitId = adUnitId,
                loader = createLoader(adUnit, AdType.Interstitial),
                createTracker = { auctionId, bid -> createTracker(auctionId, bid, AdType.Interstitial) },
                createAdapter = { bid, adapterListener ->
                    adapterFactories.interstitials[bid.adNetwork]?.create(
                        ContextProvider.instance, adUnitId, bid.adm, bid.serverExtras, adapterListener,
                    )
                },
                loadAdapter = { it.load() },
                showAdapter = { adapter, activity -> adapter.show(activity) },
                destroyAdapter = { it.destroy() },
                listener = listener,
            )
        )
    }
}
