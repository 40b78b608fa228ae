/*
 * Posts an already serialized win/loss JSON string with a bearer header built from the app key,
 * and turns the outcome into a CXResult on the IO dispatcher. Unlike the bulk sender, it splits
 * failures by status range, so callers can tell client errors from server errors.
 */
package io.cloudx.sdk.internal.tracker.winloss

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts one win/loss body to the win/loss endpoint.
 */
internal class WinLossTrackerApi(
    private val appKey: String,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.getInstance(),
) {
    suspend fun send(payloadJson: String): CXResult<Unit> {
        // The payload string is sent as given and is not parsed or checked as JSON here.
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payloadJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return withIOContext {
            try {
                // 2xx succeeds and 4xx gives NETWORK_CLIENT_ERROR. Every other status that arrives
                // gives NETWORK_SERVER_ERROR, so a 302, for example, is classed as a server error.
                httpClient.executeWithRetry(request).use { response ->
                    when (response.code) {
                        in 200..299 -> toSuccess(Unit)
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}")
                        else -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the calling coroutine is not reported as a network
                // failure.
                throw e
            } catch (e: IOException) {
                // I/O failures keep the exception as their cause. Exceptions that are not
                // IOException escape to the caller.
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            }
        }
    }
}
