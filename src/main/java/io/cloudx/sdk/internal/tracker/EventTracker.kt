/*
 * Builds each event's payload on the caller's thread and encrypts it with a secret derived from
 * the account id. It then sends the event as a one-element batch from its coroutine scope. Callers
 * get no result back; a failure is only logged.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends impressions, clicks and errors to the tracking endpoint, each payload built from the
 * config's trackers and scrambled with the account's secret.
 */
class EventTracker(
    private val accountId: String,
    private val payloadBuilder: PayloadBuilder,
    private val eventTrackerBulkApi: EventTrackerBulkApi,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTracker"),
) {
    private val logger = CXLogger.forComponent("EventTracker")

    fun trackImpression(auctionId: String, bidId: String) =
        send(EventType.IMPRESSION, payloadBuilder.buildEventPayload(auctionId, bidId))

    fun trackClick(auctionId: String, bidId: String, clickCountInSession: Int) =
        send(EventType.CLICK, payloadBuilder.buildEventPayload(auctionId, bidId, clickCountInSession))

    /**
     * Error events pass null auction and bid ids, and the name and message are appended as extra
     * payload fields.
     */
    fun trackError(name: String, message: String) =
        send(EventType.ERROR, payloadBuilder.buildEventPayload(null, null, name, message))

    /**
     * The same path segment fills two EventAM fields. The secret and the campaign id are
     * recomputed from accountId on every send.
     */
    private fun send(type: EventType, payload: String) {
        val event = EventAM(
            XorEncryption.encrypt(payload, XorEncryption.generateXorSecret(accountId)),
            XorEncryption.generateCampaignIdBase64(accountId),
            type.pathSegment,
            type.pathSegment,
        )
        // send returns before the request finishes, and a failed send is not retried here.
        scope.launch {
            val result = eventTrackerBulkApi.send(listOf(event))
            if (result is CXResult.Failure) logger.e("Failed to send ${type.pathSegment}: ${result.error.formattedMessage}")
        }
    }
}
