/*
 * Resolves adapter factories for every configured bidder on an IO context, then initializes each
 * bidder's adapter in turn. The factories are returned even when some initializations fail, and
 * only a failed resolution is returned as a failure. Each initialization attempt is timed with a
 * monotonic clock and reported to the metrics tracker, with the returned error or the thrown
 * exception attached; thrown exceptions also go to the event tracker.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource

/**
 * Service for resolving and initializing third-party adapters:
 * - Resolve adapter factories from registered bidders
 * - Initialize each adapter with bidder config
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
) {

    private val logger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Resolves adapter factories from registered bidders and initializes them.
     *
     * @param bidders Map of configured bidders (adNetwork → Bidder config)
     * @param context Application context for adapter initialization
     * @param eventTracker For error reporting
     * @param metricsTracker For adapter-init telemetry
     * @param testMode Whether to enable test mode for adapters
     * @return Success with resolved AdapterFactories, or Failure if resolution fails
     */
    suspend fun resolveAndInitialize(
        bidders: Map<AdNetwork, Config.Bidder>,
        context: Context,
        eventTracker: EventTracker,
        metricsTracker: MetricsTracker,
        testMode: Boolean,
    ): CXResult<AdapterFactories> {
        // Resolve factories
        val factoriesResult = withIOContext {
            // Only the bidder networks are passed here; each bidder's init data is used later,
            // during initialization.
            adapterResolver.resolveAdapterFactories(bidders.keys)
        }

        // The failure is returned unchanged, so no adapter is initialized when resolution fails.
        if (factoriesResult is CXResult.Failure) {
            return factoriesResult
        }

        val factories = factoriesResult.requireSuccess()

        // Initialize adapters (best-effort, some may fail)
        initializeAdapters(
            bidders = bidders,
            context = context,
            factories = factories,
            eventTracker = eventTracker,
            metricsTracker = metricsTracker,
            testMode = testMode,
        )

        // Success is returned whatever the individual adapters did; callers learn of adapter
        // failures only through the logs and trackers.
        return toSuccess(factories)
    }

    private suspend fun initializeAdapters(
        bidders: Map<AdNetwork, Config.Bidder>,
        context: Context,
        factories: AdapterFactories,
        eventTracker: EventTracker,
        metricsTracker: MetricsTracker,
        testMode: Boolean,
    ) {
        val initializers = factories.initializers

        // Adapters are initialized one after another in the map's iteration order, so a slow
        // adapter delays every adapter after it.
        bidders.forEach { (adNetwork, bidder) ->
            val initializer = initializers[adNetwork]

            // A bidder with no initializer is skipped with a warning and produces no metric.
            if (initializer == null) {
                logger.w("No initializer found for $adNetwork")
                return@forEach
            }

            // A monotonic mark keeps the measured duration unaffected by wall-clock changes.
            val start = TimeSource.Monotonic.markNow()

            try {
                val initialization = initializer.initialize(
                    context = context,
                    initData = bidder.initData,
                    testMode = testMode,
                )

                // Measured right after initialize returns and before any logging, so only the
                // adapter call is counted: a mark at 0 ms and a return at 120 ms gives 120.
                val elapsed = start.elapsedNow().inWholeMilliseconds

                val error = initialization.failureOrNull()
                if (error != null) {
                    logger.e("Failed to initialize adapter for $adNetwork: ${error.formattedMessage}")
                }

                // The metric is reported whether or not there is an error; a null error records a
                // plain successful duration.
                trackAdapterInit(metricsTracker, adNetwork, elapsed, error)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation stops the loop instead of being recorded
                // as an adapter failure.
                throw e
            } catch (e: Exception) {
                // A thrown exception is logged and sent to the event tracker, with an empty
                // message when it has none. It is then recorded as a metric with the exception as
                // its cause and no CloudXError, and the loop continues with the next bidder.
                val elapsed = start.elapsedNow().inWholeMilliseconds
                logger.e("Failed to initialize adapter for $adNetwork", e)
                eventTracker.trackError("Adapter initialization failed: $adNetwork", e.message ?: "")
                trackAdapterInit(metricsTracker, adNetwork, elapsed, null, e)
            }
        }
    }

    /**
     * Builds one AdapterInit network metric; the error and the cause are attached only when
     * non-null, so a success carries just the duration and the network.
     */
    private fun trackAdapterInit(
        metricsTracker: MetricsTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
        exception: Throwable? = null,
    ) {
        metricsTracker.trackNetworkCall(
            type = MetricsType.Network.AdapterInit,
            data = MetricsData()
                .durationMs(durationMs)
                .adNetwork(adNetwork)
                .let { if (error != null) it.error(error) else it }
                .let { if (exception != null) it.cause(exception) else it },
        )
    }
}
