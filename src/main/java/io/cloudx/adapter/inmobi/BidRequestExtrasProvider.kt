package io.cloudx.adapter.inmobi

import android.content.Context

import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.CXLogger

/**
 * InMobi adapter implementation of the bid request extras provider.
 * Collects InMobi-specific parameters for bid requests using their token generation API.
 */
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {

    private val logger = CXLogger.forComponent("InMobiBidRequestExtrasProvider")

    /**
     * Generates InMobi-specific bid request parameters including a bid token
     * using InMobiSdk.getToken() API with partner extras from getInMobiExtras().
     *
     * @param context Application context for accessing InMobi services
     * @return Map of parameters to include in bid requests, or null if token generation fails
     */
    override suspend fun provideExtras(context: Context): Map<String, String>? {
        // Check if InMobi SDK is initialized
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized, cannot get bid token")
            // Null, rather than an empty map, means no InMobi extras could be collected.
            return null
        }

        // Built by the same getInMobiExtras that banner loads pass to setExtras.
        val partnerExtras = getInMobiExtras()
        logger.d("Requesting InMobi token with partner extras: $partnerExtras")

        // Generate bid token using synchronous InMobiSdk.getToken() API
        val token = InMobiSdk.getToken(partnerExtras, null)

        // An empty token is treated like null, so the returned map never carries an empty
        // bid_token.
        if (token.isNullOrEmpty()) {
            logger.w("InMobi bid token is null or empty")
            return null
        }

        logger.d("Bid token collected successfully")

        return mapOf("bid_token" to token)
    }
}
