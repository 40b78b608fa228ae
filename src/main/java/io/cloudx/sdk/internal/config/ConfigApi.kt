/*
 * Sends a ConfigRequest as a JSON POST to the init server, using the app key as a bearer token,
 * and turns the HTTP outcome into a CXResult<Config>. fetchConfig serializes and builds the
 * request on the caller's context, then makes the call and reads the response inside
 * withIOContext. A 200 body is parsed by jsonToConfig, and every other status and every caught
 * exception becomes a CloudXErrorCode failure.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toFailure
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * Fetches SDK configuration from the server.
 *
 * This is a suspending API that performs a blocking HTTP request on IO dispatcher.
 * It should be called from a coroutine context.
 */
internal class ConfigApi(
    private val httpClient: OkHttpClient = CloudXHttpClient.getInstance()
) {

    /**
     * The URL is read from CXDebugConfig on every access, so a change to initServer applies to the
     * next fetch.
     */
    private val baseUrl: String
        get() = CXDebugConfig.initServer.url

    /**
     * Fetch configuration from server (suspending).
     *
     * Performs the HTTP request on the IO context.
     *
     * @param appKey The app key for authentication (used as Bearer token)
     * @param configRequest The configuration request payload
     * @return [Config] on success, a failure result otherwise
     */
    suspend fun fetchConfig(appKey: String, configRequest: ConfigRequest): CXResult<Config> {
        val json = toJson(configRequest)

        // The CONFIG tag is stored under the CXRequestType class key, so code that reads
        // request.tag(CXRequestType::class.java) can tell config calls apart.
        val request = Request.Builder()
            .url(baseUrl)
            .withBearerAuth(appKey)
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(json.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                // use closes the response on every branch. The body is read before the status
                // check so that error messages can include it, and a null body becomes an empty
                // string.
                httpClient.executeWithRetry(request, RetryStrategy.Constant(maxAttempts = 1), null).use { response ->

                    val responseBody = response.body?.string().orEmpty()

                    when (response.code) {
                        200 -> {
                            jsonToConfig(responseBody)
                        }

                        // A 204 has no config, and the X-CloudX-Status header says why. A missing
                        // or unknown value is treated as NO_FILL.
                        204 -> {
                            val status = response.header("X-CloudX-Status")
                            when (status) {
                                "SDK_DISABLED" -> CloudXErrorCode.SDK_DISABLED.toFailure()
                                "ADS_DISABLED" -> CloudXErrorCode.ADS_DISABLED.toFailure()
                                else -> CloudXErrorCode.NO_FILL.toFailure()
                            }
                        }

                        // 401 and 429 are matched before the 400..499 range so they get their own
                        // codes. For example, 403 falls through to NETWORK_CLIENT_ERROR with the
                        // message "HTTP 403: <body>".
                        401 -> {
                            CloudXErrorCode.INVALID_APP_KEY.toFailure()
                        }

                        429 -> {
                            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        }

                        in 400..499 -> {
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $responseBody")
                        }

                        in 500..599 -> {
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $responseBody")
                        }

                        else -> {
                            CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $responseBody")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation must propagate
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which includes socket timeouts, extends IOException, so
                // it must be caught first to map to NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
