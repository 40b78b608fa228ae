package io.cloudx.sdk.internal.tracker

import android.os.SystemClock
import io.cloudx.sdk.internal.AdType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Counts of this app session (the process): impressions per ad type, clicks per auction, and the
 * time from session start to the first impression.
 */
internal class SessionMetricsTracker(private val clock: () -> Long = SystemClock::elapsedRealtime) {

    private val sessionStartMs = clock()
    private val firstImpressionRecorded = AtomicBoolean(false)
    private val impressions = ConcurrentHashMap<AdType, Int>()
    private val clicks = ConcurrentHashMap<String, Int>()

    fun recordImpression(adType: AdType) {
        impressions.merge(adType, 1, Int::plus)
    }

    /**
     * Milliseconds since session start on the session's first impression; null afterwards.
     */
    fun maybeRecordFirstImpression(): Long? =
        if (firstImpressionRecorded.compareAndSet(false, true)) clock() - sessionStartMs else null

    fun incrementAndGetClickCount(auctionId: String): Int = clicks.merge(auctionId, 1, Int::plus)!!

    companion object {
        val instance: SessionMetricsTracker by lazy { SessionMetricsTracker() }
    }
}
