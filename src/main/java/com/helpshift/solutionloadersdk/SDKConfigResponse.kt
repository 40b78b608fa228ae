package com.helpshift.solutionloadersdk

/**
 * The handshake's result: authorizedSolutions maps solutionId to URL; intervals are in milliseconds.
 */
class SDKConfigResponse internal constructor(
    val status: String,
    val killswitchEnabled: Boolean,
    val authorizedSolutions: Map<String, String>,
    internal val telemetry: TelemetryConfig?,
    val pollIntervalMs: Int?,
    val heartbeatIntervalMs: Int?,
    val killswitchAlertMessage: String?
)
