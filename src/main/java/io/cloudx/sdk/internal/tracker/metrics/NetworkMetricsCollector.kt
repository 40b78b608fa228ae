package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects network metrics that occur before a tracker is attached.
 * Once a tracker is attached, forwards all pending and future metrics to it.
 *
 * Uses a queue with a max size to prevent unbounded memory growth.
 */
internal class NetworkMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("NetworkMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS
) {

    companion object {
        private const val MAX_PENDING_METRICS = 100

        val instance: NetworkMetricsCollector by lazy {
            NetworkMetricsCollector()
        }
    }

    private var tracker: MetricsTracker? = null
    private val pendingMetrics = mutableListOf<Pair<MetricsType.Network, MetricsData?>>()
    private val logger = CXLogger.forComponent("NetworkMetricsCollector")

    /**
     * Records a network request metric. If tracker is not yet set, metric is queued (up to max size).
     */
    fun recordRequest(type: MetricsType.Network, data: MetricsData?) {
        // Every read and write of tracker and pendingMetrics happens inside scope.launch, on the
        // scope's dispatcher rather than the caller's thread.
        scope.launch {
            tracker?.trackNetworkCall(type, data)
                ?: run {
                    // When the queue is full the newest metric is dropped and the oldest 100 (by
                    // default) are kept.
                    if (pendingMetrics.size < maxPendingMetrics) {
                        pendingMetrics.add(Pair(type, data))
                    } else {
                        logger.w("Metrics queue full, dropping metric: $type")
                    }
                }
        }
    }

    /**
     * Attaches the tracker and forwards all queued metrics to it.
     */
    fun attachTracker(metricsTracker: MetricsTracker) {
        scope.launch {
            // The queue is flushed to the new tracker before it is stored, then cleared so nothing
            // is forwarded twice.
            pendingMetrics.forEach { (type, data) -> metricsTracker.trackNetworkCall(type, data) }
            pendingMetrics.clear()
            tracker = metricsTracker
        }
    }

    fun detachTracker() {
        scope.launch {
            tracker = null
            // The queue is emptied on detach. Metrics recorded afterwards queue again until the
            // next attach.
            pendingMetrics.clear()
        }
    }
}
