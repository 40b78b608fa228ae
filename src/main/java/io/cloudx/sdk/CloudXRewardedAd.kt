package io.cloudx.sdk

import android.app.Activity
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdListener
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A rewarded ad of one ad unit (see [CloudX.createRewarded]): [load], then [show] once
 * [isAdReady]. A load made before the SDK is initialized waits for it.
 */
class CloudXRewardedAd internal constructor(private val adUnitId: String) {

    var listener: CloudXRewardedListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    private val logger = CXLogger.forAdUnit("CloudXRewardedAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CloudXRewardedAd")
    private var manager: FullscreenAdManager<*>? = null
    private var pendingLoad: Job? = null

    fun load() {
        // A load made while the SDK or the manager is still awaited is that same load.
        if (pendingLoad?.isActive == true) return
        pendingLoad = scope.launch {
            val manager = manager ?: when (val result = awaitSdkContext().rewardedManagerFactory.create(adUnitId, events)) {
                is CXResult.Failure -> return@launch events.onAdLoadFailed(result.error)
                is CXResult.Success -> result.value.also { manager = it }
            }
            manager.load()
        }
    }

    fun isAdReady(): Boolean = manager?.isReady == true

    /** [placement] and [customData] name the showing in the log. */
    fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(placement=$placement, customData=$customData)")
        manager?.show(activity)
            ?: events.onAdDisplayFailed(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError())
    }

    fun destroy() {
        scope.cancel()
        manager?.destroy()
        manager = null
    }

    private val events = object : AdListener {
        override fun onAdLoaded() { listener?.onAdLoaded(adUnitId) }
        override fun onAdLoadFailed(error: CloudXError) { listener?.onAdLoadFailed(adUnitId, error) }
        override fun onAdDisplayed() { listener?.onAdDisplayed(adUnitId) }
        override fun onAdDisplayFailed(error: CloudXError) { listener?.onAdDisplayFailed(adUnitId, error) }
        override fun onAdClicked() { listener?.onAdClicked(adUnitId) }
        override fun onAdHidden() { listener?.onAdHidden(adUnitId) }
        override fun onUserRewarded(reward: CloudXReward) { listener?.onUserRewarded(adUnitId, reward) }
        override fun onAdRevenuePaid(networkName: String, revenue: Double) {
            revenueListener?.onAdRevenuePaid(adUnitId, networkName, revenue)
        }
    }
}
