/*
 * Contract for a network's interstitial adapter: built from a bid's adm and server extras, loaded,
 * then shown with an activity, then destroyed.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXError

interface CloudXInterstitialAdapter {
    fun load()
    fun show(activity: Activity)
    fun destroy()
}

interface CloudXInterstitialAdapterFactory {
    fun create(
        contextProvider: CloudXContextProvider,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter
}

interface CloudXInterstitialAdapterListener {
    fun onLoad()
    fun onShow()
    fun onImpression()
    fun onClick()
    fun onHide()
    /**
     * In FullscreenAdManager, an error after the load settles is passed on as a display failure.
     */
    fun onError(error: CloudXError)
}
