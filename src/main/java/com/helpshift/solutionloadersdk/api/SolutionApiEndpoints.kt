/*
 * Retrofit's suspend interface to the back end: handshake, per-device status and notifications,
 * telemetry upload, and ping. Request bodies are plain maps, and each answer arrives in the
 * ApiResponse envelope, except ping, whose raw Response has no body.
 */
package com.helpshift.solutionloadersdk.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The back end's endpoints, relative to the discovered base URL.
 */
interface SolutionApiEndpoints {
    /**
     * These paths have no leading slash, so Retrofit resolves them against the base URL's own
     * path.
     */
    @POST("handshake")
    suspend fun handshake(@Body params: Map<String, String>): ApiResponse?

    @POST("status/{deviceId}")
    suspend fun checkStatus(@Path("deviceId") deviceId: String, @Body params: Map<String, String>): ApiResponse?

    @POST("notifications/{deviceId}")
    suspend fun fetchNotifications(@Path("deviceId") deviceId: String, @Body params: Map<String, String>): ApiResponse?

    @POST("telemetry")
    suspend fun sendTelemetry(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse?

    @GET("ping/{deviceId}")
    suspend fun ping(@Path("deviceId") deviceId: String): Response<Unit>
}
