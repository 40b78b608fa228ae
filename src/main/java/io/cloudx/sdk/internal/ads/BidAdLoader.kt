package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.tracker.winloss.BidLifecycleEvent
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.toFailure
import java.util.UUID
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A bid whose adapter has loaded: what the managers show and track.
 */
internal class LoadedBid<T>(val auctionId: String, val bid: Bid, val adapter: T)

/**
 * One ad unit's auction: sends a bid request through [BidApi], then loads the bids by rank through
 * their network's adapter until one loads. The others are reported to the win/loss tracker.
 */
internal class BidAdLoader(
    private val appKey: String,
    private val adUnitId: String,
    private val adType: AdType,
    private val bidApi: BidApi,
    private val bidRequestProvider: BidRequestProvider,
    private val winLossTracker: WinLossTracker,
    private val metricsTracker: MetricsTracker,
    private val loadTimeoutMillis: Long,
) {
    private val logger = CXLogger.forAdUnit("BidAdLoader", adUnitId)

    /**
     * [createAdapter] makes the adapter of a bid (null when its network has no adapter), with a
     * listener that completes the given [AdapterLoad].
     */
    suspend fun <T : Any> load(
        placement: String?,
        customData: String?,
        createAdapter: (auctionId: String, bid: Bid, load: AdapterLoad) -> T?,
        loadAdapter: (T) -> Unit,
        destroyAdapter: (T) -> Unit,
    ): CXResult<LoadedBid<T>> {
        val auctionId = UUID.randomUUID().toString()
        val request = bidRequestProvider.create(auctionId, adUnitId, adType, placement, customData)
        val response = when (val result = bidApi.requestBid(appKey, request)) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value
        }
        val bids = response.bids
        var lastError: CloudXError? = null
        for ((index, bid) in bids.withIndex()) {
            val load = AdapterLoad()
            val adapter = createAdapter(response.auctionId, bid, load)
            if (adapter == null) {
                logger.w("No adapter for ${bid.adNetwork.networkName}")
                winLossTracker.sendEvent(response.auctionId, bid, BidLifecycleEvent.LOAD_FAILED, LossReason.INTERNAL_ERROR)
                continue
            }
            val start = TimeSource.Monotonic.markNow()
            loadAdapter(adapter)
            val outcome = withTimeoutOrNull(loadTimeoutMillis) { load.result.await() }
                ?: CloudXErrorCode.ADAPTER_TIMEOUT.toFailure()
            val error = outcome.failureOrNull()
            metricsTracker.trackNetworkCall(
                MetricsType.Network.AdapterLoad,
                MetricsData().durationMs(start.elapsedNow().inWholeMilliseconds).adNetwork(bid.adNetwork)
                    .adFormat(adType).adUnitId(adUnitId).bidId(bid.id).bidRank(bid.rank)
                    .let { data -> error?.let { data.error(it) } ?: data },
            )
            if (error == null) {
                // The bids ranked below the winner lost to it.
                bids.drop(index + 1).forEach {
                    winLossTracker.sendEvent(response.auctionId, it, BidLifecycleEvent.LOAD_FAILED, LossReason.LOST_TO_HIGHER_BID)
                }
                return CXResult.Success(LoadedBid(response.auctionId, bid, adapter))
            }
            logger.w("Bid ${bid.id} of ${bid.adNetwork.networkName} failed to load: ${error.formattedMessage}")
            destroyAdapter(adapter)
            winLossTracker.sendEvent(response.auctionId, bid, BidLifecycleEvent.LOAD_FAILED, LossReason.INTERNAL_ERROR, error)
            lastError = error
        }
        return CXResult.Failure(lastError ?: CloudXErrorCode.NO_FILL.toCloudXError())
    }
}

/**
 * Completed by the adapter listener with the outcome of its load. Later calls (errors at show
 * time) find it completed and return false.
 */
internal class AdapterLoad {
    val result = CompletableDeferred<CXResult<Unit>>()
    fun complete(outcome: CXResult<Unit>): Boolean = result.complete(outcome)
}
