package io.cloudx.sdk

/**
 * Events of a banner or MREC [CloudXAdView], each naming its ad unit.
 */
interface CloudXAdViewListener {
    fun onAdLoaded(adUnitId: String)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(adUnitId: String)
    fun onAdClicked(adUnitId: String)
}
