package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.tracker.metrics.NetworkMetricsCollector
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.time.TimeSource
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

/**
 * OkHttp [EventListener] that captures network timing and wire-level metrics.
 *
 * Created per-call via [factory].
 * Reads the [CXRequestType] tag to determine which metric type to record.
 *
 * Call lifecycle captured:
 * ```
 * callStart → requestBodyEnd → responseHeadersEnd → responseBodyEnd → callEnd
 *    |____________________ duration ____________________________|
 * ```
 *
 * On failure: callStart → callFailed (cause, no response data)
 *
 * [MetricsData] is built from the data gathered during the call lifecycle and
 * recorded once in [callEnd] or [callFailed].
 */
internal class MetricsEventListener(private val collector: NetworkMetricsCollector) : EventListener() {

    /**
     * Fields hold state for a single call; the factory creates a new listener per call, so no call
     * reads another call's values.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var requestType: CXRequestType? = null

    // Wire-level data captured as the call progresses
    private var requestBodyBytes: Long = 0
    private var responseBodyBytes: Long = 0
    private var httpCode: Int? = null

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        // Untagged requests leave requestType null, so callEnd and callFailed record nothing for
        // them.
        requestType = call.request().tag(CXRequestType::class.java)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        httpCode = response.code
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }

    override fun callEnd(call: Call) {
        // Nothing is recorded if the request had no CXRequestType tag or callStart never ran.
        val type = requestType ?: return
        val startMark = callStartMark ?: return

        val data = MetricsData()
            .durationMs(startMark.elapsedNow().inWholeMilliseconds)
            .apply {
                // httpCode stays null when no response headers arrived; the code is then left
                // unset.
                httpCode?.let { httpCode(it) }
                // A zero count (no body, e.g. a GET) leaves the size unset instead of reporting 0.
                if (requestBodyBytes > 0) requestSize(requestBodyBytes)
                if (responseBodyBytes > 0) responseSize(responseBodyBytes)
            }

        collector.recordRequest(type.toMetricsType(), data)
    }

    override fun callFailed(call: Call, ioe: IOException) {
        // Only record actual transport failures. Cancellations (InterruptedIOException)
        // are normal operational events and should not be reported as network errors.
        if (ioe is InterruptedIOException) return

        val type = requestType ?: return
        val startMark = callStartMark ?: return

        // Failures carry duration, request size and cause, but never an HTTP code or response
        // size.
        val data = MetricsData()
            .durationMs(startMark.elapsedNow().inWholeMilliseconds)
            .apply { if (requestBodyBytes > 0) requestSize(requestBodyBytes) }
            .cause(ioe)

        collector.recordRequest(type.toMetricsType(), data)
    }

    /**
     * Maps [CXRequestType] → [MetricsType.Network], one to one.
     */
    private fun CXRequestType.toMetricsType(): MetricsType.Network = when (this) {
        // With no else branch, each new CXRequestType value must be mapped here before this
        // compiles.
        CXRequestType.CONFIG -> MetricsType.Network.SdkInit
        CXRequestType.GEO -> MetricsType.Network.GeoApi
        CXRequestType.BID -> MetricsType.Network.BidRequest
    }

    companion object {
        /**
         * Creates a [Factory] that produces a new [MetricsEventListener] per call.
         *
         * Pass this to [okhttp3.OkHttpClient.Builder.eventListenerFactory].
         */
        fun factory(
            collector: NetworkMetricsCollector = NetworkMetricsCollector.instance
        ): Factory = Factory { MetricsEventListener(collector) }
    }
}
