package io.cloudx.sdk

import android.app.Activity
import io.cloudx.sdk.internal.ads.AdListener
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAd

/**
 * A rewarded ad of one ad unit (see [CloudX.createRewarded]): [load], then [show] once
 * [isAdReady]. A load made before the SDK is initialized waits for it.
 */
class CloudXRewardedAd internal constructor(private val adUnitId: String) {

    var listener: CloudXRewardedListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    private val ad = FullscreenAd(adUnitId, "CloudXRewardedAd", events()) { sdk, events ->
        sdk.rewardedManagerFactory.create(adUnitId, events)
    }

    fun load() = ad.load()

    fun isAdReady(): Boolean = ad.isAdReady()

    /** [placement] and [customData] name the showing in the log. */
    fun show(activity: Activity, placement: String?, customData: String?) = ad.show(activity, placement, customData)

    fun destroy() = ad.destroy()

    private fun events() = object : AdListener {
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
