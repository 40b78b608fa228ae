/*
 * Gson-mapped telemetry settings whose defaults are disabled, level 0, sampling rate 0.01, batch
 * interval 120000 ms and batch size 50.
 */
package com.helpshift.solutionloadersdk

import com.google.gson.annotations.SerializedName

internal data class TelemetryConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("level") val level: Int = 0,
    @SerializedName("sampling_rate") val sampling_rate: Double = 0.01,
    @SerializedName("batch_interval_ms") val batch_interval_ms: Int = 120000,
    @SerializedName("batch_size") val batch_size: Int = 50
)
