package io.cloudx.sdk

/**
 * Events of a [CloudXInterstitialAd], each naming its ad unit.
 */
interface CloudXInterstitialListener {
    fun onAdLoaded(adUnitId: String)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(adUnitId: String)
    fun onAdDisplayFailed(adUnitId: String, error: CloudXError)
    fun onAdClicked(adUnitId: String)
    fun onAdHidden(adUnitId: String)
}
