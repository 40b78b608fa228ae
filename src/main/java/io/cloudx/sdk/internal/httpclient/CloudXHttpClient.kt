package io.cloudx.sdk.internal.httpclient

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The SDK's one OkHttp client; every call it makes reports its timing through
 * [MetricsEventListener].
 */
internal object CloudXHttpClient {

    private val lazyInstance: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .eventListenerFactory(MetricsEventListener.factory())
            .build()
    }

    fun getInstance(): OkHttpClient = lazyInstance
}

/**
 * Kind of an SDK request, set as the request's tag so the metrics listener knows what it timed.
 */
internal enum class CXRequestType { CONFIG, GEO, BID }

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

internal fun Request.Builder.withBearerAuth(token: String): Request.Builder =
    header("Authorization", "Bearer $token")
