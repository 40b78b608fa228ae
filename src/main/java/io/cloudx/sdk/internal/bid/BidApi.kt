package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

internal class BidApi(
    private val endpointUrl: String,
    private val timeoutMillis: Long,
    private val maxRetries: Int,
    val trackingFieldResolver: TrackingFieldResolver,
    val eventTracker: EventTracker,
    private val httpClient: OkHttpClient = CloudXHttpClient.getInstance(),
) {
    /**
     * Requests a bid using the provided bid request data.
     * Network calls are retried with a constant retry strategy limited to the configured retry count.
     *
     * @param appKey The application key sent as bearer authorization
     * @param bidRequest The JSON object containing the bid request data
     * @return CXResult containing a BidResponse on success, or failure on error
     */
    suspend fun requestBid(
        appKey: String,
        bidRequest: JSONObject
    ): CXResult<BidResponse> {
        // Built once outside the retry call, so every attempt sends the same body and headers.
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .post(bidRequest.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        val strategy = RetryStrategy.Constant(maxRetries)

        return withIOContext {
            try {
                // The body can be read only once, so it is kept as a string for every branch, with
                // an empty string when absent; use closes the response.
                httpClient.executeWithRetry(request, strategy, timeoutMillis).use { response ->
                    val responseBody = response.body?.string() ?: ""

                    // A when expression takes the first match, so 401 and 429 must stay above the
                    // 400..499 range or they become NETWORK_CLIENT_ERROR.
                    when (response.code) {
                        200 -> {
                            // Parse response JSON and convert to domain object
                            val parsed = jsonToBidResponse(responseBody, eventTracker)

                            // Store bid response data in field resolver for later use
                            if (parsed is CXResult.Success) {
                                // Stored only after a successful parse, keyed by the parsed
                                // auctionId.
                                trackingFieldResolver.setResponseData(
                                    parsed.value.auctionId,
                                    JSONObject(responseBody)  // Re-parse to store as JSONObject
                                )
                            }

                            parsed
                        }

                        204 -> {
                            // 204 NO_CONTENT can mean either ADS_DISABLED or NO_FILL depending on header
                            val status = response.header("X-CloudX-Status")
                            // A missing or other header value is treated as NO_FILL.
                            if (status == "ADS_DISABLED") {
                                CloudXErrorCode.ADS_DISABLED.toFailure()
                            } else {
                                CloudXErrorCode.NO_FILL.toFailure()
                            }
                        }

                        401 -> CloudXErrorCode.INVALID_APP_KEY.toFailure()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )

                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${response.code}: $responseBody"
                        )

                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $responseBody")
                    }
                }
            } catch (e: CancellationException) {
                // Don't swallow cancellation - it must propagate
                throw e
            } catch (e: InterruptedIOException) {
                // SocketTimeoutException is an InterruptedIOException, so timeouts land here; this
                // catch must stay above the IOException one or it can never be reached.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                // Catches unexpected failures, including a JSONException from the re-parse of the
                // body below, so they return as INTERNAL_ERROR instead of throwing.
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
