/*
 * Builds InMobi banner adapters for the CloudX SDK. Each create call returns a new
 * InMobiBannerAdapter that gets every argument it was given, with serverExtras placed ahead of adm
 * to match that constructor's parameter order.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXContextProvider

/**
 * Metadata is delegated to CloudXAdapterMetaData built from InMobiAdsVersion, so the SDK version
 * this factory reports comes from that constant.
 */
internal object BannerFactory : CloudXAdViewAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(InMobiAdsVersion) {
        override fun create(
        contextProvider: CloudXContextProvider,
        adUnitId: String,
        adViewContainer: CloudXAdViewAdapterContainer,
        adm: String,
        serverExtras: Bundle,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener
    ): CloudXAdViewAdapter = InMobiBannerAdapter(
            contextProvider,
            adUnitId,
            adViewContainer,
            serverExtras,
            adm,
            adViewSize,
        listener
    )
}
