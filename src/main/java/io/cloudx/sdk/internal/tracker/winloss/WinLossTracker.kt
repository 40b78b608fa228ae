/*
 * Builds win/loss payloads for bids, sends them through WinLossTrackerApi, and keeps payloads
 * whose send failed in a pending store for later resending. Both sendEvent and sendPendingEvents
 * launch a coroutine on the tracker's own scope and funnel each payload into trackWinLoss.
 * trackWinLoss decides, from the send result, whether to drop the payload or queue it again.
 * Payloads travel and are stored as serialized JSON strings, so the store holds no knowledge of
 * the field layout.
 */
package io.cloudx.sdk.internal.tracker.winloss

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Tracks ad winloss with retry logic and persistent storage.
 * Stores events as serialized JSON strings and sends them using the backend API.
 */
internal class WinLossTracker(
        private val scope: CoroutineScope,
        private val winLossFieldResolver: WinLossFieldResolver,
        private val pendingEventStore: CXPendingEventStore<String>,
        private val winLossTrackerApi: WinLossTrackerApi
) {

        companion object {
                /**
                 * Wires the dependencies: an IO scope, a field resolver that combines the given
                 * payloadMap with trackingFieldResolver, and an API client built from appKey and
                 * endpointUrl.
                 */
                fun create(
                        appKey: String,
                        endpointUrl: String,
                        payloadMap: Map<String, String>,
                        trackingFieldResolver: TrackingFieldResolver,
                        pendingEventStore: CXPendingEventStore<String>
                ): WinLossTracker {
                        return WinLossTracker(
                                scope = ThreadUtils.createIOScope("WinLossTracker"),
                                winLossFieldResolver = WinLossFieldResolver(payloadMap, trackingFieldResolver),
                                pendingEventStore = pendingEventStore,
                                winLossTrackerApi = WinLossTrackerApi(appKey, endpointUrl)
                        )
                }
        }

        private val logger =
                CXLogger.forComponent("WinLossTracker")

        /**
         * Sends pending events from the pending event store.
         */
        fun sendPendingEvents() {
                scope.launch {
                        // Reading and clearing in one step empties the store before any resend, so
                        // an event that fails again is appended once more by trackWinLoss instead
                        // of lingering as a duplicate. Events stored after this read wait for the
                        // next call.
                        val events = pendingEventStore.readAllAndClear()
                        if (events.isEmpty()) return@launch
                        logger.d("Processing ${events.size} pending win/loss events")
                        // Send each event
                        events.forEach { trackWinLoss(it) }
                }
        }

        /**
         * Sends a bid event with the resolved winloss fields.
         */
        fun sendEvent(
                auctionId: String,
                bid: Bid,
                event: BidLifecycleEvent,
                lossReason: LossReason,
                error: CloudXError? = null
        ) {
                scope.launch {
                        val body = winLossFieldResolver.buildWinLossPayload(
                                auctionId = auctionId,
                                bid = bid,
                                lossReason = lossReason,
                                event = event,
                                error = error
                        )
                        // The resolved field map is serialized once here, so the exact same string
                        // is both sent and, on failure, stored.
                        val payloadJson = JSONObject(body).toString()
                        trackWinLoss(payloadJson)
                }
        }

        /**
         * Handles a single payload. It runs inside the coroutine launched by sendEvent or
         * sendPendingEvents.
         */
        private suspend fun trackWinLoss(payloadJson: String) {
                val endpointResult = winLossTrackerApi.send(payloadJson)
                when (endpointResult) {
                        is CXResult.Success -> Unit // No further action needed

                        is CXResult.Failure -> {
                                // A NETWORK_CLIENT_ERROR failure is only logged, and the payload
                                // is lost. Every other failure code appends the payload back to
                                // the store, where it is retried only when sendPendingEvents next
                                // runs.
                                if (endpointResult.error.code == CloudXErrorCode.NETWORK_CLIENT_ERROR) {
                                        logger.w("Discarding win/loss event due to client error: ${endpointResult.error.message}")
                                } else {
                                        pendingEventStore.append(payloadJson)
                                }
                        }
                }
        }
}
