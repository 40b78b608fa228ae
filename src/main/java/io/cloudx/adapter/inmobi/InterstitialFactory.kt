/*
 * Interstitial factory that reports InMobiAdsVersion as its metadata through delegation. It builds
 * a new InMobiInterstitialAdapter on each create call.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal object InterstitialFactory : CloudXInterstitialAdapterFactory,
    CloudXAdapterMetaData by CloudXAdapterMetaData(InMobiAdsVersion) {

    /**
     * The factory holds no per-ad state. Every argument except contextProvider is forwarded
     * unchanged to a separate adapter instance.
     */
    override fun create(
        contextProvider: CloudXContextProvider,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter = InMobiInterstitialAdapter(
        contextProvider = contextProvider,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        adm = adm,
        listener = listener,
    )
}
