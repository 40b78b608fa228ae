/*
 * Buffers sampled metrics in a bounded FIFO queue and sends them in batches on a fixed interval.
 * The init block launches a loop on the given scope that waits sendIntervalSeconds and then
 * flushes, until stop cancels it. trackMethodCall and trackNetworkCall check config flags and hand
 * accepted metrics to enqueueMetric, which samples them and drops the oldest entry when the queue
 * is full. flush drains the queue and turns each metric into an encrypted EventAM for the bulk
 * API. The queue is shared by callers and the send loop, so every access locks on the tracker
 * instance.
 */
package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ComponentLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.tracker.EventType
import io.cloudx.sdk.internal.tracker.PayloadBuilder
import io.cloudx.sdk.internal.tracker.XorEncryption
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.UUID

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MetricsTracker(
    private val accountId: String,
    private val metricConfig: Config.MetricsConfig,
    private val payloadBuilder: PayloadBuilder,
    private val eventTrackerBulkApi: EventTrackerBulkApi,
    scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTracker"),
    private val random: Random = Random,
) {
    private val logger: ComponentLogger = CXLogger.forComponent("MetricsTracker")
    /**
     * ArrayDeque is not thread-safe; it is read and written only inside synchronized(this) blocks.
     */
    private val queue = ArrayDeque<Metric>()

    private var sendJob: Job?

    init {
        val cycleDuration = metricConfig.sendIntervalSeconds
        logger.d(
            "Starting metrics tracker with cycle duration: $cycleDuration seconds, " +
                "maxQueueSize: ${metricConfig.maxQueueSize}, sampleRate: ${metricConfig.sampleRate}"
        )
        // Periodically send the queued metrics
        sendJob = scope.launch {
            while (true) {
                // Seconds are converted to milliseconds, e.g. 60 waits 60000 ms, and the first
                // flush comes one full interval after construction.
                delay(cycleDuration * 1000)
                flush()
            }
        }
    }

    /**
     * Metrics still in the queue are not flushed here.
     */
    fun stop() {
        sendJob?.cancel()
        sendJob = null
    }

    fun trackMethodCall(type: MetricsType.Method, data: MetricsData? = null) {
        // Only an explicit true enables tracking; false or a missing value returns before
        // sampling.
        if (metricConfig.sdkApiCallsEnabled != true) {
            logger.d("SDK API call metrics tracking is disabled for ${type.typeCode}")
            return
        }
        logger.d("Tracking SDK API call: ${type.typeCode}")
        enqueueMetric(type.typeCode, data)
    }

    fun trackNetworkCall(type: MetricsType.Network, data: MetricsData? = null) {
        val networkCallsEnabled = metricConfig.networkCallsEnabled == true
        // A metric is queued only when the global networkCallsEnabled flag and the flag for this
        // specific type are both true.
        val typeEnabled = when (type) {
            MetricsType.Network.SdkInit -> metricConfig.networkCallsInitSdkReqEnabled == true
            MetricsType.Network.AdapterInit -> metricConfig.networkCallsAdapterInitEnabled == true
            MetricsType.Network.GeoApi -> metricConfig.networkCallsGeoReqEnabled == true
            MetricsType.Network.BidRequest -> metricConfig.networkCallsBidReqEnabled == true
            MetricsType.Network.AdapterLoad -> metricConfig.networkCallsAdapterLoadEnabled == true
            MetricsType.Network.TimeToFirstAd -> metricConfig.networkCallsTimeToFirstAdEnabled == true
        }

        if (!(networkCallsEnabled && typeEnabled)) {
            logger.d("Network call metrics tracking is disabled for ${type.typeCode}")
            return
        }
        logger.d("Tracking network request: ${type.typeCode}")
        enqueueMetric(type.typeCode, data)
    }

    private fun enqueueMetric(name: String, data: MetricsData?) {
        // Sample the metric first
        val sampleRate = metricConfig.sampleRate.coerceIn(0.0, 1.0)
        // With a rate of 0.25 a metric is kept when nextDouble() is at most 0.25, about one in
        // four; a rate of 1.0 skips the random draw and keeps everything.
        if (sampleRate < 1.0 && random.nextDouble() > sampleRate) {
            logger.d("Metric $name dropped due to sample rate ($sampleRate)")
            return
        }

        // Queue the metric with max size enforcement
        synchronized(this) {
            // A maxQueueSize below 1 acts as 1; with a limit of 3 and 3 queued, the oldest is
            // removed before appending, so the size stays 3.
            val maxSize = metricConfig.maxQueueSize.coerceAtLeast(1)
            if (queue.size >= maxSize) {
                val dropped = queue.removeFirst()
                logger.d("Queue full, dropped oldest metric: ${dropped.name}")
            }
            queue.addLast(Metric(name, data))
            logger.d("Metric queued: $name (queue size: ${queue.size})")
        }
    }

    internal suspend fun flush() {
        // The queue is swapped out under the lock so building and sending run without it and new
        // metrics can queue meanwhile.
        val batch = synchronized(this) {
            val copy = queue.toList()
            queue.clear()
            copy
        }
        if (batch.isEmpty()) {
            logger.d("No metrics to send")
            return
        }
        logger.d("Flushing ${batch.size} metrics")
        val events = batch.map { buildEvent(it) }
        val result = eventTrackerBulkApi.send(events)
        // A failed batch is only logged and not requeued, so its metrics are lost.
        if (result is CXResult.Failure) {
            logger.e("Failed to send metrics: ${result.error.formattedMessage}")
        } else {
            logger.d("Successfully sent ${events.size} metrics")
        }
    }

    private fun buildEvent(metric: Metric): EventAM {
        val payload = payloadBuilder.buildMetricPayload(
            eventId = metric.eventId,
            typeId = metric.name,
            dataJson = metric.data?.toJson() ?: "{}"
        )
        // The secret and campaign id are derived from accountId again for each event in the batch.
        val secret = XorEncryption.generateXorSecret(accountId)
        val campaign = XorEncryption.generateCampaignIdBase64(accountId)
        val encrypted = XorEncryption.encrypt(payload, secret)
        return EventAM(encrypted, campaign, EventType.SDK_METRICS.pathSegment, EventType.SDK_METRICS.pathSegment)
    }

    /**
     * eventId is generated when the Metric is created at enqueue time, so it is fixed before the
     * payload is built.
     */
    private data class Metric(
        val name: String,
        val data: MetricsData?,
        val eventId: String = UUID.randomUUID().toString(),
    )

    internal fun queueSize(): Int = synchronized(this) { queue.size }
}
