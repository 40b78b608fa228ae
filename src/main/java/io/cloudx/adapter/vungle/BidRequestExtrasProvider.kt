/*
 * Fetches a Vungle bidding token for a bid request by turning the callback-based
 * VungleAds.getBiddingToken into a suspending call. The caller gets a map holding the token under
 * bid_token. When the SDK reports an error it gets null instead, so a failed token never throws
 * into the bid flow.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import com.vungle.ads.BidTokenCallback
import com.vungle.ads.VungleAds
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.CXLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {

    private val logger = CXLogger.forComponent("VungleBidRequestExtrasProvider")

    override suspend fun provideExtras(context: Context): Map<String, String>? {
        return suspendCancellableCoroutine { continuation ->
            VungleAds.getBiddingToken(context, object : BidTokenCallback {

                override fun onBidTokenCollected(bidToken: String) {
                    logger.d("Bid token collected successfully")

                    // The isActive check skips resuming once the coroutine is cancelled or already
                    // completed, since a callback can still arrive after the caller stopped
                    // waiting.
                    if (continuation.isActive) {
                        continuation.resume(
                            mapOf("bid_token" to bidToken)
                        )
                    }
                }

                override fun onBidTokenError(errorMessage: String) {
                    logger.e("Bid token collection failed: $errorMessage")

                    if (continuation.isActive) {
                        // Resume without extras instead of throwing
                        continuation.resume(null)
                    }
                }
            })

            // Cancellation only logs. The token request keeps running, and its later callback is
            // dropped by the isActive checks.
            continuation.invokeOnCancellation {
                logger.d("Bid token collection cancelled")
            }
        }
    }
}
