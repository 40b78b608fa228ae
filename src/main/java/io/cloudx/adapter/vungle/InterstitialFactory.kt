/*
 * Creates Vungle interstitial adapters. create forwards the context provider, ad unit, extras,
 * markup and listener into a new VungleInterstitialAdapter, and the delegated metadata reports
 * VungleAdsVersion.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

internal object InterstitialFactory : CloudXInterstitialAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(VungleAdsVersion) {

    /**
     * Arguments are positional, so serverExtras is handed over before adm even though create
     * receives adm first.
     */
    override fun create(contextProvider: CloudXContextProvider,
                        adUnitId: String,
                        adm: String,
                        serverExtras: Bundle,
                        listener: CloudXInterstitialAdapterListener): CloudXInterstitialAdapter =
        VungleInterstitialAdapter(
            contextProvider,
            adUnitId,
            serverExtras,
            adm,
            listener,
        )
}
