/*
 * Connects the SDK to a remote solution service, starting with discoverEndpoint. It fetches a
 * discovery document with a plain OkHttp call, keeps the endpoint as baseURL and builds the
 * Retrofit client that every other request uses. Before that client exists, the other calls fall
 * back: checkStatus closes, fetchSDKConfig throws, fetchNotifications returns an empty list and
 * ping returns false. fetchSDKConfig performs the handshake and stores the auth key. The
 * interceptor adds that key to each later request, along with a telemetry sampling header. Each
 * Retrofit reply is a wrapper whose data is re-parsed with Gson on success, or turned into an
 * IllegalStateException on failure.
 */
package com.helpshift.solutionloadersdk.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.helpshift.solutionloadersdk.CheckChannel
import com.helpshift.solutionloadersdk.CloseCommand
import com.helpshift.solutionloadersdk.DiscoveryResponse
import com.helpshift.solutionloadersdk.FeatureDisabledStatus
import com.helpshift.solutionloadersdk.HandshakeResponse
import com.helpshift.solutionloadersdk.OpenSolution
import com.helpshift.solutionloadersdk.SDKConfigResponse
import com.helpshift.solutionloadersdk.SolutionCommand
import com.helpshift.solutionloadersdk.SolutionNotification
import com.helpshift.solutionloadersdk.core.LogCategory
import com.helpshift.solutionloadersdk.core.SdkLogger
import com.helpshift.solutionloadersdk.core.TelemetryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class APIService {
    /**
     * Read again on every access, so a system property set at runtime affects the next discovery
     * call; without it the built-in default is used.
     */
    private val discoveryCDN get() = System.getProperty("solutionloader.discovery.url", "https://discovery.example/api/discovery")
    /**
     * Set only by fetchSDKConfig; the interceptor reads it per request, so a key received after
     * setupRetrofit still reaches later calls without rebuilding the client.
     */
    private var authKey: String? = null
    /**
     * Holds the discovered endpoint with one trailing slash removed.
     */
    internal var baseURL: String? = null

    private var retrofit: Retrofit? = null
    /**
     * Stays null until setupRetrofit runs; every request method checks it first.
     */
    private var apiInternal: SolutionApiEndpoints? = null

    suspend fun checkStatus(
        gameId: String,
        playerId: String,
        deviceId: String,
        channel: CheckChannel
    ): SolutionCommand {
        val params = mapOf("gameId" to gameId, "deviceId" to deviceId)
        // Without a client the player gets a close command rather than an error.
        val api = apiInternal ?: return CloseCommand

        // A null wrapper leaves response null, which also ends in CloseCommand below.
        val wrapper = api.checkStatus(deviceId, params)

        var response: InternalStatusResponse? = null
        if (wrapper != null) {
            val gson = Gson()
            if (wrapper.isSuccess && wrapper.data != null) {
                try {
                    // A parse failure is replaced by a fixed message and the original exception is
                    // dropped.
                    response = gson.fromJson(wrapper.data, object : TypeToken<InternalStatusResponse>() {}.type)
                } catch (_: Exception) {
                    throw IllegalStateException("Success reported, but Data was not the expected object structure.")
                }
            } else {
                // Picks the failure text in order: primitive data as a string, then a non-blank
                // message, then a fixed fallback; e.g. data "maintenance" with message "x" yields
                // "maintenance".
                val errorMsg = when {
                    wrapper.data != null && wrapper.data.isJsonPrimitive -> wrapper.data.asString
                    !wrapper.message.isNullOrBlank() -> wrapper.message
                    else -> "Unknown Exception"
                }
                throw IllegalStateException(errorMsg)
            }
        }

        if (response != null) {
            val url = response.solutionUrl

            // openSolution without a URL does not open anything and falls through to CloseCommand;
            // style and showClose are left for the caller to decide.
            if (response.command == "openSolution" && url != null) {
                return OpenSolution(
                    url = url,
                    style = null,
                    showClose = null
                )
            }

            if (response.command == "featureDisabled") {
                return FeatureDisabledStatus
            }

            // Any other or unknown command closes.
            return CloseCommand
        }

        return CloseCommand
    }

    suspend fun discoverEndpoint(domain: String, hashKey: String): String? {
        // e.g. domain "g1" and hashKey "abc" give "<discovery base>/g1/abc".
        val targetURL = "$discoveryCDN/$domain/$hashKey"
        Log.d("SDK_DEBUG", "Full Discovery URL: $targetURL")

        // A fresh client without the interceptor, so discovery never carries the auth key or
        // sampling header.
        val client = OkHttpClient.Builder().build()
        val request = Request.Builder()
            .url(targetURL)
            .build()

        // execute() blocks, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val response = client.newCall(request).execute()

            // A non-2xx reply is closed before throwing, e.g. "Discovery Failed: 404".
            if (!response.isSuccessful) {
                response.close()
                throw Exception("Discovery Failed: ${response.code}")
            }

            val bodyString = response.body?.string() ?: ""

            val gson = Gson()
            val discovery = gson.fromJson(bodyString, DiscoveryResponse::class.java)

            if (!discovery.isActive) {
                throw Exception("Discovery Inactive")
            }

            val finalUrl = discovery.endpointUrl.removeSuffix("/")
            baseURL = finalUrl

            // Call setupRetrofit to build the Retrofit engine for the endpoints
            setupRetrofit(finalUrl)

            finalUrl
        }
    }

    /**
     * Requires discoverEndpoint to have run; a null wrapper also ends in the exception at the
     * bottom.
     */
    suspend fun fetchSDKConfig(
        gameId: String,
        deviceId: String,
        playerId: String
    ): SDKConfigResponse {
        val params = mapOf("gameId" to gameId, "deviceId" to deviceId, "playerId" to playerId)

        val api = apiInternal ?: throw Exception("API not initialized")

        val wrapper = api.handshake(params)

        var response: HandshakeResponse? = null
        if (wrapper != null) {
            val gson = Gson()
            if (wrapper.isSuccess && wrapper.data != null) {
                try {
                    response = gson.fromJson(wrapper.data, object : TypeToken<HandshakeResponse>() {}.type)
                } catch (_: Exception) {
                    throw IllegalStateException("Success reported, but Data was not the expected object structure.")
                }
            } else {
                val errorMsg = when {
                    wrapper.data != null && wrapper.data.isJsonPrimitive -> wrapper.data.asString
                    !wrapper.message.isNullOrBlank() -> wrapper.message
                    else -> "Unknown Exception"
                }
                throw IllegalStateException(errorMsg)
            }
        }

        if (response != null) {
            SdkLogger.logInfo(LogCategory.API, "Handshake Config Parsed successfully.")

            // A null key here stops the interceptor from sending the header on later requests.
            authKey = response.authKey
            Log.d("SDK_DEBUG", "Auth key received: ${response.authKey != null}")

            // If two entries share a solutionId, associate keeps the later URL.
            val mappedSolutions = response.authorizedSolutions
                ?.associate { payload -> payload.solutionId to payload.solutionUrl }
                ?: emptyMap()

            return SDKConfigResponse(
                status = response.status,
                killswitchEnabled = response.config.killswitch?.enabled == true,
                authorizedSolutions = mappedSolutions,
                telemetry = response.config.telemetry,
                pollIntervalMs = response.config.behavior?.pollInterval,
                heartbeatIntervalMs = response.config.behavior?.heartbeatInterval,
                killswitchAlertMessage = response.config.killswitch?.alertMessage
            )
        }

        throw Exception("API not initialized")
    }

    /**
     * The allowlist again, as the handshake returns it (solutionId to URL).
     */
    suspend fun fetchAuthorizedSolutions(gameId: String, deviceId: String, playerId: String): Map<String, String> =
        fetchSDKConfig(gameId, deviceId, playerId).authorizedSolutions

    /**
     * Returns whatever the last handshake stored, or null before one.
     */
    suspend fun getAuthKey(): String? {
        return authKey
    }

    suspend fun trackSolutionLoad(
        solutionId: String,
        gameId: String,
        playerId: String,
        deviceId: String
    ) {
    }

    /**
     * Each call replaces both retrofit and apiInternal; only the connect timeout is set, so the
     * other timeouts keep OkHttp defaults.
     */
    internal fun setupRetrofit(baseUrl: String) {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()
                val request = original.newBuilder()
                // header() replaces any existing value with the same name instead of adding a
                // duplicate.
                authKey?.let {
                    request.header("x-auth-key", it)
                }

                // Sampling is read per request, so a change in TelemetryManager shows up on the
                // next call.
                request.header(
                    "X-Telemetry-Sampled",
                    if (TelemetryManager.instance.isSampled) "true" else "false"
                )
                chain.proceed(request.build())
            }
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl("$baseUrl/") // Ensure trailing slash for Retrofit
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Retrofit creates an implementation of the endpoint interface that uses this client and
        // the Gson converter.
        apiInternal = retrofit?.create(SolutionApiEndpoints::class.java)
    }

    /**
     * Never throws to the caller: any failure, including a server error message, is caught below
     * and logged without the exception.
     */
    suspend fun flushTelemetry(events: List<Map<String, Any?>>) {
        try {
            // UTC time formatted with a literal Z suffix; a new formatter is built per call.
            val sentAtString = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())

            val body = mapOf(
                "sentAt" to sentAtString,
                "batch" to events
            )

            // Sends a body shaped as sentAt plus batch; with no client the call is skipped and the
            // success log below still prints.
            val response = apiInternal?.sendTelemetry(body)

            var responseMessage: String? = null
            if (response != null) {
                val gson = Gson()
                if (response.isSuccess && response.data != null) {
                    try {
                        // Success data must be a JSON string; the parsed value is kept only in
                        // this local variable.
                        responseMessage = gson.fromJson(response.data, object : TypeToken<String>() {}.type)
                    } catch (_: Exception) {
                        throw IllegalStateException("Success reported, but Data was not the expected object structure.")
                    }
                } else {
                    val errorMsg = when {
                        response.data != null && response.data.isJsonPrimitive -> response.data.asString
                        !response.message.isNullOrBlank() -> response.message
                        else -> "Unknown Exception"
                    }
                    throw IllegalStateException(errorMsg)
                }
            }

            Log.d("SolutionLoaderSDK", "[API] Flushed ${events.size} logs to proxy.")
        } catch (e: Exception) {
            SdkLogger.logError(LogCategory.API, "Telemetry proxy flush failed silently.", null)
        }
    }
    /**
     * Errors never reach the caller; a missing client, a null wrapper, a failure reply or a
     * network error all end in an empty list.
     */
    suspend fun fetchNotifications(
        gameId: String,
        playerId: String,
        deviceId: String
    ): List<SolutionNotification> {

        try {
            val params = mapOf(
                "gameId" to gameId,
                "deviceId" to deviceId,
                "playerId" to playerId
            )

            val api = apiInternal
            var response: NotificationResponse? = null

            if (api != null) {
                val wrapper = api.fetchNotifications(deviceId, params)
                if (wrapper != null) {
                    val gson = Gson()
                    if (wrapper.isSuccess && wrapper.data != null) {
                        try {
                            response = gson.fromJson(wrapper.data, object : TypeToken<NotificationResponse>() {}.type)
                        } catch (_: Exception) {
                            throw IllegalStateException("Success reported, but Data was not the expected object structure.")
                        }
                    } else {
                        val errorMsg = when {
                            wrapper.data != null && wrapper.data.isJsonPrimitive -> wrapper.data.asString
                            !wrapper.message.isNullOrBlank() -> wrapper.message
                            else -> "Unknown Exception"
                        }
                        throw IllegalStateException(errorMsg)
                    }
                }
            }

            if (response == null) {
                // The same log line covers both a missing client and a null wrapper.
                SdkLogger.logError(LogCategory.API, "Sync Failed: API Internal is null", null)
                return emptyList()
            }

            SdkLogger.logInfo(LogCategory.API, "Sync Successful: Server returned ${response.notifications.size} notifications")

            // The timestamp is the local time of mapping, not a server value; a missing solutionId
            // becomes "unknown" and a missing URL becomes an empty string.
            return response.notifications.map { dto ->
                SolutionNotification(
                    id = dto.id,
                    solutionId = dto.solutionId ?: "unknown",
                    solutionUrl = dto.solutionUrl ?: "",
                    message = dto.message,
                    timestamp = Date(),
                    expiresAt = dto.expiresAt
                )
            }
        } catch (e: Exception) {
            SdkLogger.logError(LogCategory.API, "Sync Network Error: ${e.message}", e)
            return emptyList()
        }
    }

    /**
     * Returns true only for an HTTP success status; a missing client returns false without a log,
     * and an exception returns false with an error log.
     */
    suspend fun ping(deviceId: String): Boolean {
        return try {
            val response = apiInternal?.ping(deviceId)
            val isSuccess = response?.isSuccessful ?: false

            if (isSuccess) {
                Log.d("SolutionLoaderSDK", "[API] Pulse Check: sent (HTTP ${response?.code()}).")
            }

            isSuccess
        } catch (e: Exception) {
            SdkLogger.logError(LogCategory.API, "Pulse Check: Offline or unreachable.", e)
            false
        }
    }
}
