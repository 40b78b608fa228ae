package io.cloudx.sdk.internal.tracker.winloss

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver

/**
 * Builds a win/loss body from the config's payload map (key -> field path): besides the paths of
 * [TrackingFieldResolver], `sdk.event`, `sdk.lossReason`, `sdk.errorCode` and `sdk.errorMessage`
 * give the event's own values. Keys whose value is missing are left out.
 */
internal class WinLossFieldResolver(
    private val payloadMap: Map<String, String>,
    private val trackingFieldResolver: TrackingFieldResolver,
) {
    fun buildWinLossPayload(
        auctionId: String,
        bid: Bid,
        lossReason: LossReason,
        event: BidLifecycleEvent,
        error: CloudXError?,
    ): Map<String, Any> = payloadMap.mapNotNull { (key, field) ->
        val value = when (field) {
            "sdk.event" -> event.eventName
            "sdk.lossReason" -> lossReason.code
            "sdk.errorCode" -> error?.code?.code
            "sdk.errorMessage" -> error?.message
            else -> trackingFieldResolver.resolveField(auctionId, bid.id, field)
        }
        value?.let { key to it }
    }.toMap()
}
