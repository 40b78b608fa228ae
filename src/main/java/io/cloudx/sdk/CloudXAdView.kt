package io.cloudx.sdk

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdListener
import io.cloudx.sdk.internal.ads.banner.BannerManager
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The view of a banner or MREC ad unit (see [CloudX.createBanner], [CloudX.createMREC]): the
 * network's ad view is put inside it. Auto-refresh is on until [stopAutoRefresh]. A load made
 * before the SDK is initialized waits for it.
 */
class CloudXAdView internal constructor(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.Banner,
) : FrameLayout(context) {

    var listener: CloudXAdViewListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    private val scope = ThreadUtils.createMainScope("CloudXAdView")
    private var manager: BannerManager? = null
    private var pendingLoad: Job? = null
    private var placement: String? = null
    private var customData: String? = null
    private var autoRefresh = true

    fun load() {
        // A load made while the SDK or the manager is still awaited is that same load.
        if (pendingLoad?.isActive == true) return
        pendingLoad = scope.launch { obtainManager()?.load() }
    }

    fun startAutoRefresh() {
        autoRefresh = true
        manager?.startAutoRefresh()
    }

    fun stopAutoRefresh() {
        autoRefresh = false
        manager?.stopAutoRefresh()
    }

    /** Sent with the bid requests of later loads. */
    fun setPlacement(placement: String?) {
        this.placement = placement
        manager?.placement = placement
    }

    /** Sent with the bid requests of later loads. */
    fun setCustomData(customData: String?) {
        this.customData = customData
        manager?.customData = customData
    }

    fun destroy() {
        scope.cancel()
        manager?.destroy()
        manager = null
    }

    /**
     * The ad unit's manager, made on the first load once the SDK is initialized; null (after
     * telling the listener) when the config has no such banner ad unit.
     */
    private suspend fun obtainManager(): BannerManager? {
        manager?.let { return it }
        val result = awaitSdkContext().bannerManagerFactory.create(adUnitId, adType, container, events)
        if (result is CXResult.Failure) {
            events.onAdLoadFailed(result.error)
            return null
        }
        return (result as CXResult.Success).value.also {
            it.placement = placement
            it.customData = customData
            if (!autoRefresh) it.stopAutoRefresh()
            manager = it
        }
    }

    private val container = object : CloudXAdViewAdapterContainer {
        override fun onAdd(bannerView: View) = addView(bannerView)
        override fun onRemove(bannerView: View) = removeView(bannerView)
    }

    private val events = object : AdListener {
        override fun onAdLoaded() { listener?.onAdLoaded(adUnitId) }
        override fun onAdLoadFailed(error: CloudXError) { listener?.onAdLoadFailed(adUnitId, error) }
        override fun onAdDisplayed() { listener?.onAdDisplayed(adUnitId) }
        override fun onAdDisplayFailed(error: CloudXError) = Unit
        override fun onAdClicked() { listener?.onAdClicked(adUnitId) }
        override fun onAdHidden() = Unit
        override fun onUserRewarded(reward: CloudXReward) = Unit
        override fun onAdRevenuePaid(networkName: String, revenue: Double) {
            revenueListener?.onAdRevenuePaid(adUnitId, networkName, revenue)
        }
    }
}
