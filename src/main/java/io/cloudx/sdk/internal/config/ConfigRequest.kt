@file:JvmName("ConfigRequestKt")

package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider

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

/**
 * Create a [ConfigRequest] from collected device and app information.
 *
 * Providers default to their singleton instances.
 * For testing, pass custom Provider instances with mock dependencies.
 */
internal suspend fun createConfigRequest(
    pluginVersion: String? = null,
    sdkVersion: String = CloudX.getVersion(),
    appInfoProvider: AppInfoProvider = AppInfoProvider.getInstance(),
    deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance,
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.getInstance()
): ConfigRequest {
    // The providers are awaited one after another, so the total time is the sum of all three
    // lookups.
    val appInfo = appInfoProvider.getAppInfo()
    val deviceInfo = deviceInfoProvider.deviceInfo
    val advertisingId = advertisingIdProvider.getAdvertisingId()

    return ConfigRequest(
        bundle = appInfo.packageName,
        os = deviceInfo.osName,
        osVersion = deviceInfo.osVersionName,
        deviceModel = deviceInfo.model,
        deviceManufacturer = deviceInfo.manufacturer,
        sdkVersion = sdkVersion,
        pluginVersion = pluginVersion,
        advertisingId = advertisingId.advertisingId,
        dnt = advertisingId.isLimitAdTrackingEnabled
    )
}
