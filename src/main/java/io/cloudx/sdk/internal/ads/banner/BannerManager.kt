/*
 * Drives one banner ad unit's load and refresh cycle on its own scope. load() cancels a pending
 * refresh and runs an auction through BidAdLoader. On success the new adapter replaces and
 * destroys the previous one. Either outcome schedules the next load refreshMillis later while
 * auto-refresh is on. Only one load job and one refresh job are active at a time. The
 * AdapterListener made for each bid settles the loader's AdapterLoad and forwards show, impression
 * and click events to the AdListener.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdListener
import io.cloudx.sdk.internal.ads.AdapterLoad
import io.cloudx.sdk.internal.ads.BidAdLoader
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The banner or MREC of one ad unit: loads through [BidAdLoader], keeps the last loaded adapter in
 * its view, and while auto-refresh is on loads a new one [refreshMillis] after each load.
 */
internal class BannerManager(
    adUnitId: String,
    private val loader: BidAdLoader,
    private val refreshMillis: Long,
    private val createTracker: (auctionId: String, bid: Bid) -> AdLifecycleTracker,
    private val createAdapter: (bid: Bid, listener: CloudXAdViewAdapterListener) -> CloudXAdViewAdapter?,
    private val listener: AdListener,
) {
    /**
     * Read when each load starts, so a change applies from the next auction, refreshes included.
     */
    var placement: String? = null
    var customData: String? = null

    private val logger = CXLogger.forAdUnit("BannerManager", adUnitId)
    private val scope = ThreadUtils.createMainScope("BannerManager")
    private var loadJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * On from creation, so loads are followed by refreshes until stopAutoRefresh.
     */
    private var autoRefresh = true
    /**
     * The adapter last loaded; owned here and destroyed when it is replaced or on destroy.
     */
    private var current: CloudXAdViewAdapter? = null

    fun load() {
        refreshJob?.cancel()
        startLoad()
    }

    fun startAutoRefresh() {
        autoRefresh = true
        // Skipped while a load runs, because that load schedules the refresh itself when it ends.
        if (loadJob?.isActive != true) scheduleRefresh()
    }

    fun stopAutoRefresh() {
        autoRefresh = false
        refreshJob?.cancel()
    }

    fun destroy() {
        // Cancelling first keeps a running load from installing a new adapter after current is
        // destroyed.
        scope.cancel()
        current?.destroy()
        current = null
    }

    private fun startLoad() {
        if (loadJob?.isActive == true) {
            logger.w("load() ignored: a load is in progress")
            return
        }
        loadJob = scope.launch {
            val result = loader.load(
                placement = placement,
                customData = customData,
                createAdapter = { auctionId, bid, load -> createAdapter(bid, AdapterListener(auctionId, bid, load)) },
                loadAdapter = { it.load() },
                destroyAdapter = { it.destroy() },
            )
            when (result) {
                is CXResult.Success -> {
                    // The new ad replaces the one on screen.
                    current?.destroy()
                    current = result.value.adapter
                    listener.onAdLoaded()
                }

                is CXResult.Failure -> listener.onAdLoadFailed(result.error)
            }
            // Runs after failures too, so a no-fill is retried refreshMillis later.
            scheduleRefresh()
        }
    }

    private fun scheduleRefresh() {
        if (!autoRefresh || refreshJob?.isActive == true) return
        refreshJob = scope.launch {
            // Counted on a background dispatcher, so the wait does not hold a main-thread timer.
            withContext(Dispatchers.Default) { delay(refreshMillis) }
            startLoad()
        }
    }

    private inner class AdapterListener(
        auctionId: String,
        private val bid: Bid,
        private val load: AdapterLoad,
    ) : CloudXAdViewAdapterListener {
        /**
         * Made before the adapter factory is called, so every bid tried gets a tracker, even one
         * whose network has no adapter.
         */
        private val tracker = createTracker(auctionId, bid)

        override fun onLoad() {
            load.complete(toSuccess(Unit))
        }

        override fun onError(error: CloudXError) {
            // Once the load has settled, complete returns false and the error is only logged; no
            // load-failed or display-failed event is sent.
            if (!load.complete(CXResult.Failure(error))) logger.w("Banner error after load: ${error.formattedMessage}")
        }

        override fun onShow() {
            // Posted through the manager's scope, so no events are delivered after destroy cancels
            // it.
            scope.launch { listener.onAdDisplayed() }
        }

        override fun onImpression() {
            scope.launch {
                tracker.trackImpression()
                // bid.price is divided by 1000 before it is reported as revenue; a price of 2.5
                // reports 0.0025.
                listener.onAdRevenuePaid(bid.adNetwork.networkName, bid.price / 1000)
            }
        }

        override fun onClick() {
            scope.launch {
                tracker.trackClick()
                listener.onAdClicked()
            }
        }
    }
}
