/*
 * Reports the lifecycle of one bid in one auction to the session, metrics, event and win/loss
 * trackers passed in. It keeps no state of its own: per-session counts live in the session metrics
 * tracker, and each call forwards the fixed auction id and bid.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.tracker.winloss.BidLifecycleEvent
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

/**
 * Encapsulates lifecycle tracking for a single bid:
 * - Session impression recording and first-impression TTFA metric
 * - Impression tracking (event + win/loss)
 * - Click tracking with session-scoped count
 * - Reward tracking for incentivized ads
 */
internal class AdLifecycleTracker(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val metricsTracker: MetricsTracker,
    private val eventTracker: EventTracker,
    private val winLossTracker: WinLossTracker,
    private val auctionId: String,
    private val bid: Bid,
    private val adType: AdType,
) {
    fun trackImpression() {
        sessionMetricsTracker.recordImpression(adType)
        // A duration comes back only when this impression counts as the session's first; otherwise
        // it is null and no metric is sent.
        val ttfaMs = sessionMetricsTracker.maybeRecordFirstImpression()
        if (ttfaMs != null) {
            metricsTracker.trackNetworkCall(
                MetricsType.Network.TimeToFirstAd,
                MetricsData().durationMs(ttfaMs),
            )
        }
        eventTracker.trackImpression(auctionId, bid.id)
        // Render success is paired with the BID_WON reason, the same reason trackReward uses.
        winLossTracker.sendEvent(auctionId, bid, BidLifecycleEvent.RENDER_SUCCESS, LossReason.BID_WON)
    }

    fun trackClick() {
        // The count that the session tracker returns for this auction id is sent along with the
        // click event.
        val clickCountInSession = sessionMetricsTracker.incrementAndGetClickCount(auctionId)
        eventTracker.trackClick(auctionId, bid.id, clickCountInSession)
    }

    fun trackReward() {
        winLossTracker.sendEvent(auctionId, bid, BidLifecycleEvent.REWARD_EARNED, LossReason.BID_WON)
    }
}
