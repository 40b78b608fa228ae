package io.cloudx.sdk.internal.config

/**
 * Request payload for the config API.
 *
 * Sent as JSON body in POST request to the config endpoint.
 *
 * @property bundle App package name
 * @property os Operating system name (e.g., "Android")
 * @property osVersion OS version string (e.g., "14")
 * @property deviceModel Device model name (e.g., "Pixel 6")
 * @property deviceManufacturer Device manufacturer (e.g., "Google")
 * @property sdkVersion CloudX SDK version
 * @property pluginVersion Plugin version (optional)
 * @property advertisingId Google Advertising ID (GAID)
 * @property dnt Do Not Track flag (limit ad tracking)
 */
data class ConfigRequest(
    val bundle: String,
    val os: String,
    val osVersion: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val sdkVersion: String,
    val pluginVersion: String?,
    val advertisingId: String,
    val dnt: Boolean,
)
