/*
 * Contract between the SDK and a network's banner adapter: a factory builds the adapter from a
 * bid's adm, server extras and view size. The SDK calls load and later destroy, and the adapter
 * reports through its listener and places its view in the container.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXError

interface CloudXAdViewAdapter {
    fun load()
    fun destroy()
}

interface CloudXAdViewAdapterFactory {
    fun create(
        contextProvider: CloudXContextProvider,
        adUnitId: String,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        serverExtras: Bundle,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter
}

interface CloudXAdViewAdapterListener {
    fun onLoad()
    fun onShow()
    fun onImpression()
    fun onClick()
    /**
     * In BannerManager, an error before the load settles fails that bid; a later error is only
     * logged.
     */
    fun onError(error: CloudXError)
}

/**
 * Where a banner adapter puts its network's view.
 */
interface CloudXAdViewAdapterContainer {
    fun onAdd(bannerView: View)
    fun onRemove(bannerView: View)
}
