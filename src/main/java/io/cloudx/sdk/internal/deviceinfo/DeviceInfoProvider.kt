/*
 * Gathers device facts into a `DeviceInfo`: build properties, a tablet flag from a boolean
 * resource, the default locale's language tag, the network operator name and the display density.
 * The value is computed on the first read of `deviceInfo` and then cached. The shared `instance`
 * builds its provider from `ApplicationContext` and a new `BuildInfoProvider`.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import java.util.Locale

class DeviceInfoProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
) {

    private val logger = CXLogger.forComponent("DeviceInfoProvider")

    /**
     * Because the value is cached, later locale or carrier changes are not reflected in it.
     */
    val deviceInfo: DeviceInfo by lazy {
        computeDeviceInfo()
    }

    private fun computeDeviceInfo(): DeviceInfo {
        // Mobile carrier (network operator name)
        val mobileCarrier = try {
            // The carrier becomes an empty string if the service is `null`, or if any exception is
            // thrown while reading it.
            val tm = ContextCompat.getSystemService(appContext, TelephonyManager::class.java)
            tm?.networkOperatorName.orEmpty()
        } catch (e: Exception) {
            logger.w("Failed to get mobile carrier", e)
            ""
        }

        // Tablet flag
        val isTablet = appContext.resources.getBoolean(R.bool.isTablet)

        return DeviceInfo(
            manufacturer = buildInfo.manufacturer,
            model = buildInfo.model,
            hardware = buildInfo.hardware,
            isTablet = isTablet,
            osName = "android",
            osVersionName = buildInfo.versionRelease,
            osVersionCode = buildInfo.sdkInt,
            language = Locale.getDefault().toLanguageTag(),
            mobileCarrier = mobileCarrier,
            density = appContext.resources.displayMetrics.density
        )
    }

    companion object {
        val instance: DeviceInfoProvider by lazy {
            DeviceInfoProvider(
                appContext = ApplicationContext(),
                buildInfo = BuildInfoProvider()
            )
        }
    }
}
