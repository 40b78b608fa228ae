/*
 * Builds Vungle banner adapters: the SDK calls create with the ad unit, container, markup, extras,
 * size and listener, and gets back a new VungleBannerAdapter wired to them. The delegated metadata
 * reports VungleAdsVersion.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXContextProvider

internal object BannerFactory : CloudXAdViewAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(VungleAdsVersion) {
    /**
     * Arguments go to the constructor by position, with serverExtras placed before adm, the
     * reverse of this method's parameter order.
     */
    override fun create(
        contextProvider: CloudXContextProvider,
        adUnitId: String,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        serverExtras: Bundle,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener
    ): CloudXAdViewAdapter = VungleBannerAdapter(
        contextProvider,
        adUnitId,
        adViewContainer,
        serverExtras,
        adm,
        adViewSize,
        listener,
    )
}
