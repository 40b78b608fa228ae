/*
 * Sends one HEAD request to a geo endpoint and returns either a map of the response headers or a
 * failure carrying a CloudX error code. The request runs on the IO context through
 * `executeWithRetry` with a single attempt. Status codes map to specific error codes. I/O
 * exceptions become timeout, network or internal failures, while coroutine cancellation is
 * rethrown.
 */
package io.cloudx.sdk.internal.geo

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Internal API for fetching geo-location headers from the geo endpoint.
 */
internal class GeoApi(
    private val httpClient: OkHttpClient = CloudXHttpClient.getInstance(),
) {
    internal val logger = CXLogger.forComponent("GeoApi")

    /**
     * A malformed `endpointUrl` makes `Request.Builder.url` throw before the try block is reached,
     * so that exception goes to the caller instead of becoming a failure.
     */
    suspend fun fetchGeoHeaders(endpointUrl: String): CXResult<Map<String, String>> {
        // Build HEAD request - only the response headers are needed
        val request = Request.Builder()
            .url(endpointUrl)
            .tag(CXRequestType::class.java, CXRequestType.GEO)
            .head()
            .build()

        return withIOContext {
            try {
                httpClient.executeWithRetry(
                    request,
                    RetryStrategy.Constant(maxAttempts = 1), // no retry on geo api
                    null
                ).use { response ->
                    val responseBody = response.body?.string() ?: ""

                    // The exact codes 401 and 429 come before the `400..499` range, so they get
                    // their own error codes; for example, 404 falls through to
                    // `NETWORK_CLIENT_ERROR` with the body in the description. Other 2xx codes
                    // such as 201 reach `else` and become `NETWORK_ERROR`.
                    when (response.code) {
                        200 -> {
                            // With `associate`, a header name that appears more than once keeps
                            // only its last value.
                            val headers = response.headers.associate { (name, value) -> name to value }
                            if (headers.isNotEmpty()) {
                                toSuccess(headers)
                            } else {
                                val error = "No headers found in response"
                                logger.w(error)
                                CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(desc = error)
                            }
                        }

                        204 -> {
                            val error = "Unexpected status: ${response.code}"
                            CloudXErrorCode.INTERNAL_ERROR.toFailure(desc = error)
                        }

                        401 -> {
                            CloudXErrorCode.INVALID_APP_KEY.toFailure()
                        }

                        429 -> {
                            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        }

                        in 400..499 -> {
                            val error = "HTTP ${response.code}: $responseBody"
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(desc = error)
                        }

                        in 500..599 -> {
                            val error = "HTTP ${response.code}: $responseBody"
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(desc = error)
                        }

                        else -> {
                            val error = "HTTP ${response.code}: $responseBody"
                            CloudXErrorCode.NETWORK_ERROR.toFailure(desc = error)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // This catch comes before the generic `Exception` catch, which would otherwise
                // swallow coroutine cancellation.
                throw e
            } catch (e: InterruptedIOException) {
                // `InterruptedIOException`, which includes socket timeouts, is a subclass of
                // `IOException`, so it must be caught first to be reported as a timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(desc = e.message, cause = e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(desc = e.message, cause = e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(desc = e.message, cause = e)
            }
        }
    }
}
