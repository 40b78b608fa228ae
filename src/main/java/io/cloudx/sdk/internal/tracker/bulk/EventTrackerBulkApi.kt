/*
 * Serializes a batch of EventAM items into one JSON body and posts it to the configured endpoint,
 * turning the HTTP outcome into a CXResult. The body and request are built on the caller's thread.
 * Only the network call moves to the IO dispatcher through withIOContext, and executeWithRetry
 * handles any retrying before a response reaches the status check.
 */
package io.cloudx.sdk.internal.tracker.bulk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts events to a tracking endpoint as `{"items": [...]}`.
 */
class EventTrackerBulkApi(
    private val endpointUrl: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.getInstance(),
) {
    suspend fun send(items: List<EventAM>): CXResult<Unit> {
        // Each item becomes an object with exactly these four string keys. An empty list still
        // sends an items array with no entries.
        val body = JSONObject().put("items", JSONArray(items.map { item ->
            JSONObject()
                .put("impression", item.impression)
                .put("campaignId", item.campaignId)
                .put("eventName", item.eventName)
                .put("type", item.type)
        }))
        val request = Request.Builder()
            .url(endpointUrl)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return withIOContext {
            try {
                // use closes the response on both branches. Any status outside 2xx becomes
                // NETWORK_ERROR with the code in the message.
                httpClient.executeWithRetry(request).use { response ->
                    if (response.isSuccessful) toSuccess(Unit)
                    else CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}")
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the calling coroutine is not reported as a network
                // failure.
                throw e
            } catch (e: IOException) {
                // Only IOException becomes a failure, and it keeps the exception as its cause. Any
                // other exception propagates to the caller.
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            }
        }
    }
}
