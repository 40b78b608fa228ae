package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ComponentLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

/**
 * Provider for advertising ID with caching to avoid blocking calls on every request.
 */
class AdvertisingIdProvider(
    private val context: Context
) {

    /**
     * Caches the advertising ID data after the first retrieval.
     */
    @Volatile
    private var cachedAdvertisingIdData: AdvertisingIdData? = null

    private val logger: ComponentLogger = CXLogger.forComponent("AdvertisingIdProvider")

    /**
     * Gets the advertising ID.
     *
     * First call performs blocking operation on IO dispatcher
     * Subsequent calls return cached value immediately (no blocking).
     *
     * @return The advertising ID info, or anonymous data if unavailable
     */
    suspend fun getAdvertisingId(): AdvertisingIdData {
        // Return cached value if available
        cachedAdvertisingIdData?.let { return it }

        // First call: perform blocking operation on IO dispatcher
        val advertisingIdData = withIOContext {
            // Concurrent first calls may each run this lookup; the last assignment to the cache
            // wins.
            val advertisingIdInfo =
                try {
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (e: CancellationException) {
                    // Pass cancellation through unchanged
                    throw e
                } catch (e: Exception) {
                    // CancellationException also extends Exception, so the earlier catch must stay
                    // first to keep cancellation from landing here.
                    logger.w("Failed to get advertising ID", e)
                    // A failed lookup yields anonymous, limited data, and that result is cached
                    // like any other, so later calls do not retry.
                    null
                }

            // With no info at all, tracking is treated as limited.
            val isLimitAdTrackingEnabled = advertisingIdInfo?.isLimitAdTrackingEnabled ?: true
            // The real ID is kept only when tracking is not limited; otherwise, or if the ID is
            // null, ANONYMOUS_ADVERTISING_ID is used.
            val advertisingId =
                advertisingIdInfo?.id?.takeIf { advertisingIdInfo.isLimitAdTrackingEnabled.not() } ?: ANONYMOUS_ADVERTISING_ID

            AdvertisingIdData(advertisingId = advertisingId, isLimitAdTrackingEnabled = isLimitAdTrackingEnabled)

        }

        // Cache the result
        cachedAdvertisingIdData = advertisingIdData

        // Print IFA for easy copying (useful for test device whitelisting)
        logger.i("Device IFA for test whitelisting: ${advertisingIdData.advertisingId} (LAT: ${advertisingIdData.isLimitAdTrackingEnabled})")

        return advertisingIdData
    }

    companion object {
        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        // Lazy singleton instance
        private val lazyInstance: AdvertisingIdProvider by lazy { AdvertisingIdProvider(ApplicationContext()) }

        fun getInstance(): AdvertisingIdProvider = lazyInstance
    }

}
