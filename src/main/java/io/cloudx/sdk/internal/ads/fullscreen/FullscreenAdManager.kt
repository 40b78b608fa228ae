package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdListener
import io.cloudx.sdk.internal.ads.AdapterLoad
import io.cloudx.sdk.internal.ads.BidAdLoader
import io.cloudx.sdk.internal.ads.LoadedBid
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The interstitial or rewarded ad of one ad unit: loads one ad at a time through [BidAdLoader],
 * shows it once, and reports the adapter's events to [listener] and the trackers. [T] is the
 * network adapter type; the factories hand in how to create, load, show and destroy one.
 */
internal class FullscreenAdManager<T : Any>(
    adUnitId: String,
    private val loader: BidAdLoader,
    private val createTracker: (auctionId: String, bid: Bid) -> AdLifecycleTracker,
    private val createAdapter: (bid: Bid, listener: AdapterListener) -> T?,
    private val loadAdapter: (T) -> Unit,
    private val showAdapter: (T, Activity) -> Unit,
    private val destroyAdapter: (T) -> Unit,
    private val listener: AdListener,
) {
    private val logger = CXLogger.forAdUnit("FullscreenAdManager", adUnitId)
    private val scope = ThreadUtils.createMainScope("FullscreenAdManager")
    private var loadJob: Job? = null
    private var loaded: LoadedBid<T>? = null
    private var shown = false

    /** A loaded ad that has not been shown yet. */
    val isReady: Boolean get() = loaded != null && !shown

    fun load() {
        if (loadJob?.isActive == true) {
            logger.w("load() ignored: an ad is already loading")
            return
        }
        // The ad loaded before and not shown yet is still the one to show.
        if (isReady) return listener.onAdLoaded()
        loadJob = scope.launch {
            loaded?.let { destroyAdapter(it.adapter) }
            loaded = null
            val result = loader.load(
                placement = null,
                customData = null,
                createAdapter = { auctionId, bid, load -> createAdapter(bid, AdapterListener(auctionId, bid, load)) },
                loadAdapter = loadAdapter,
                destroyAdapter = destroyAdapter,
            )
            when (result) {
                is CXResult.Success -> {
                    loaded = result.value
                    shown = false
                    listener.onAdLoaded()
                }

                is CXResult.Failure -> listener.onAdLoadFailed(result.error)
            }
        }
    }

    fun show(activity: Activity) {
        val ad = loaded
        if (ad == null || shown) {
            listener.onAdDisplayFailed(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError())
            return
        }
        shown = true
        showAdapter(ad.adapter, activity)
    }

    fun destroy() {
        scope.cancel()
        loaded?.let { destroyAdapter(it.adapter) }
        loaded = null
    }

    /**
     * Listens to one bid's adapter; events are handled on the main thread.
     */
    inner class AdapterListener(
        auctionId: String,
        private val bid: Bid,
        private val load: AdapterLoad,
    ) : CloudXInterstitialAdapterListener, CloudXRewardedAdapterListener {
        private val tracker = createTracker(auctionId, bid)

        override fun onLoad() {
            load.complete(toSuccess(Unit))
        }

        override fun onError(error: CloudXError) {
            // Once the load is settled, an error is one of showing.
            if (!load.complete(CXResult.Failure(error))) scope.launch { listener.onAdDisplayFailed(error) }
        }

        override fun onShow() {
            scope.launch { listener.onAdDisplayed() }
        }

        override fun onImpression() {
            scope.launch {
                tracker.trackImpression()
                listener.onAdRevenuePaid(bid.adNetwork.networkName, bid.price / 1000)
            }
        }

        override fun onClick() {
            scope.launch {
                tracker.trackClick()
                listener.onAdClicked()
            }
        }

        override fun onHide() {
            scope.launch { listener.onAdHidden() }
        }

        override fun onUserRewarded(reward: CloudXReward) {
            scope.launch {
                tracker.trackReward()
                listener.onUserRewarded(reward)
            }
        }
    }
}
