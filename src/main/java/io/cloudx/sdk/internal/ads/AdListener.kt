package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/**
 * What a manager tells the public ad object that owns it; the ad object passes each event on to
 * its own listeners. Banners never hide or reward.
 */
internal interface AdListener {
    fun onAdLoaded()
    fun onAdLoadFailed(error: CloudXError)
    fun onAdDisplayed()
    fun onAdDisplayFailed(error: CloudXError)
    fun onAdClicked()
    fun onAdHidden()
    fun onUserRewarded(reward: CloudXReward)
    fun onAdRevenuePaid(networkName: String, revenue: Double)
}
