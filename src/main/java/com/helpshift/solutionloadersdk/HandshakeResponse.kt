/*
 * The handshake's JSON answer as Gson maps it: a status, an auth key, the authorized solutions and
 * a config holding kill-switch, telemetry and behavior settings. Every constructor parameter in
 * these four classes has a default, so Kotlin gives each class a no-argument constructor, and
 * fields missing from the JSON keep those defaults.
 */
package com.helpshift.solutionloadersdk

import com.google.gson.annotations.SerializedName

internal data class HandshakeResponse(
    @SerializedName("status") val status: String = "",
    @SerializedName("authKey") val authKey: String? = null,
    @SerializedName("authorizedSolutions") val authorizedSolutions: List<SolutionPayload>? = null,
    @SerializedName("config") val config: HandshakeConfig = HandshakeConfig()
)

internal data class HandshakeConfig(
    @SerializedName("killswitch") val killswitch: KillswitchConfig? = null,
    @SerializedName("telemetry") val telemetry: TelemetryConfig? = null,
    @SerializedName("behavior") val behavior: BehaviorConfig? = null
)

internal data class KillswitchConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("alertMessage") val alertMessage: String? = null
)

/**
 * Null marks an interval the server did not send, which is different from zero.
 */
internal data class BehaviorConfig(
    @SerializedName("pollInterval") val pollInterval: Int? = null,
    @SerializedName("heartbeatInterval") val heartbeatInterval: Int? = null
)
