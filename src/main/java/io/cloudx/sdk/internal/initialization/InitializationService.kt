/*
 * Runs SDK start-up as one suspending sequence that stops at the first failing step. It fetches
 * the config, builds the trackers, resolves and initializes the adapters, fetches geo, creates the
 * win/loss tracker and flushes its pending events, then assembles CXSdkContext. One tracking field
 * resolver and one payload builder are shared by the metrics, event and win/loss trackers and by
 * all three ad manager factories. The metrics tracker is attached to the process-wide collector
 * before adapter setup, and it is stopped and detached again if adapter setup fails.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.config.ConfigApi
import io.cloudx.sdk.internal.config.createConfigRequest
import io.cloudx.sdk.internal.geo.GeoService
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.NetworkMetricsCollector
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File

/**
 * Runs the SDK's start: config request and fetch, metrics tracker (attached to the network
 * metrics collector), adapter resolution and initialization, geo, the win/loss tracker (sending
 * what an earlier run left pending), and builds the [CXSdkContext] the ad managers use.
 */
internal class InitializationService(
    private val configApi: ConfigApi = ConfigApi(),
    private val adapterInitializerService: AdapterInitializerService = AdapterInitializerService(),
    private val networkMetricsCollector: NetworkMetricsCollector = NetworkMetricsCollector.instance,
) {
    private val logger = CXLogger.forComponent("InitializationService")

    /**
     * A config failure returns before anything is attached or created, so that path needs no
     * cleanup.
     */
    suspend fun initialize(appKey: String, pluginVersion: String?): CXResult<CXSdkContext> {
        val configRequest = createConfigRequest(pluginVersion = pluginVersion)
        val config = when (val result = configApi.fetchConfig(appKey, configRequest)) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value
        }
        logger.i("Config received: ${config.adUnits.size} ad units, bidders ${config.bidders.keys.map { it.networkName }}")

        // The resolver is built without geo data; setGeoData is called only after adapter setup
        // succeeds.
        val trackingFieldResolver = TrackingFieldResolver(config)
        val payloadBuilder = PayloadBuilder(trackingFieldResolver)
        val metricsTracker = MetricsTracker(
            accountId = config.accountId,
            metricConfig = config.metrics,
            payloadBuilder = payloadBuilder,
            eventTrackerBulkApi = EventTrackerBulkApi(config.metricsEndpointUrl),
        )
        // Attached before adapter initialization; the failure branch below undoes this with stop
        // and detachTracker.
        networkMetricsCollector.attachTracker(metricsTracker)
        val eventTracker = EventTracker(config.accountId, payloadBuilder, EventTrackerBulkApi(config.trackingEndpointUrl))

        val context = ApplicationContext()
        // testMode is false unless CXDebugConfig.forceTestMode is set.
        val adapterFactories = when (
            val result = adapterInitializerService.resolveAndInitialize(
                bidders = config.bidders,
                context = context,
                eventTracker = eventTracker,
                metricsTracker = metricsTracker,
                testMode = CXDebugConfig.forceTestMode ?: false,
            )
        ) {
            is CXResult.Failure -> {
                // Stops the metrics tracker and detaches it from the shared collector before the
                // failure is returned.
                metricsTracker.stop()
                networkMetricsCollector.detachTracker()
                return result
            }
            is CXResult.Success -> result.value
        }

        // The geo result goes straight to the resolver; no failure check is made on it here.
        trackingFieldResolver.setGeoData(GeoService(config.geoEndpointUrl, config.geoHeaders).fetchAndProcessGeo())

        // Pending events live in a file under filesDir and are stored as plain strings, because
        // serialize and deserialize are identity functions.
        val winLossTracker = WinLossTracker.create(
            appKey = appKey,
            endpointUrl = config.winLossEndpointUrl,
            payloadMap = config.winLossPayload,
            trackingFieldResolver = trackingFieldResolver,
            pendingEventStore = CXPendingEventStore(
                file = File(context.filesDir, PENDING_WIN_LOSS_FILE),
                serialize = { it },
                deserialize = { it },
            ),
        )
        // Called before the SDK context is returned, so events that an earlier run left in the
        // file are sent at each start.
        winLossTracker.sendPendingEvents()

        // All three manager factories get the same dependencies, in the same order.
        return toSuccess(
            CXSdkContext(
                config = config,
                metricsTracker = metricsTracker,
                bannerManagerFactory = BannerManagerFactory(
                    appKey, config, adapterFactories, eventTracker, metricsTracker, winLossTracker, trackingFieldResolver,
                ),
                interstitialManagerFactory = InterstitialManagerFactory(
                    appKey, config, adapterFactories, eventTracker, metricsTracker, winLossTracker, trackingFieldResolver,
                ),
                rewardedManagerFactory = RewardedManagerFactory(
                    appKey, config, adapterFactories, eventTracker, metricsTracker, winLossTracker, trackingFieldResolver,
                ),
                eventTracker = eventTracker,
            )
        )
    }

    companion object {
        /**
         * Relative to filesDir, giving filesDir/cloudx/pending_win_loss_events.txt.
         */
        const val PENDING_WIN_LOSS_FILE = "cloudx/pending_win_loss_events.txt"
    }
}
