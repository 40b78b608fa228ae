package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider

/**
 * Provides real Android WebView User Agent
 */
class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider
) {
    private val logger = CXLogger.forComponent("UserAgentProvider")

    /**
     * Get the Android WebView User Agent
     * This calls WebSettings.getDefaultUserAgent(context) which provides the real Android WebView UA
     * Falls back to constructed UA if WebView is unavailable
     */
    val userAgent: String by lazy {
        try {
            // Evaluated once per provider. Any exception falls back to a built string, so
            // userAgent never throws.
            android.webkit.WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent, using fallback", e)
            buildFallbackUserAgent()
        }
    }

    private fun buildFallbackUserAgent(): String {
        val deviceInfo = deviceInfoProvider.deviceInfo
        // Blank fields get defaults so the fallback string keeps its usual shape.
        val osVersion = deviceInfo.osVersionName.ifBlank { "10" }
        val deviceModel = deviceInfo.model.ifBlank { "Android" }

        return "Mozilla/5.0 (Linux; Android $osVersion; $deviceModel) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/131.0.0.0 " +  // Fixed Chrome version for fallback
            "${if (deviceInfo.isTablet) "" else "Mobile "}Safari/537.36"
    }

    companion object {
        /**
         * SDK-internal singleton, created lazily on first access.
         */
        val instance: UserAgentProvider by lazy {
            UserAgentProvider(ApplicationContext(), DeviceInfoProvider.instance)
        }
    }
}
