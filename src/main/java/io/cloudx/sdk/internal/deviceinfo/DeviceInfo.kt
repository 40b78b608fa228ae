/*
 * Holds a snapshot of device, OS, locale, carrier and screen density values.
 */
package io.cloudx.sdk.internal.deviceinfo

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hardware: String,
    val isTablet: Boolean,
    val osName: String,
    val osVersionName: String,
    val osVersionCode: Int,
    val language: String,
    val mobileCarrier: String,
    val density: Float,
)
