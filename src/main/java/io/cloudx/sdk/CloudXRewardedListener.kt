package io.cloudx.sdk

/**
 * Events of a [CloudXRewardedAd], each naming its ad unit; [onUserRewarded] comes once the ad was
 * watched.
 */
interface CloudXRewardedListener {
    fun onAdLoaded(adUnitId: String)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(adUnitId: String)
    fun onAdDisplayFailed(adUnitId: String, error: CloudXError)
    fun onAdClicked(adUnitId: String)
    fun onAdHidden(adUnitId: String)
    fun onUserRewarded(adUnitId: String, reward: CloudXReward)
}
