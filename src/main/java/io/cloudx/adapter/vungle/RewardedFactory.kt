/*
 * Creates Vungle rewarded adapters. create passes the context provider, ad unit, extras, markup,
 * reward and listener to a new VungleRewardedAdapter, and the delegated metadata reports
 * VungleAdsVersion.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

internal object RewardedFactory : CloudXRewardedAdapterFactory, CloudXAdapterMetaData by CloudXAdapterMetaData(VungleAdsVersion) {
    /**
     * The reward is forwarded as given, and serverExtras is passed ahead of adm, opposite to this
     * method's parameter order.
     */
    override fun create(contextProvider: CloudXContextProvider,
                        adUnitId: String,
                        adm: String,
                        serverExtras: Bundle,
                        reward: CloudXReward,
                        listener: CloudXRewardedAdapterListener): CloudXRewardedAdapter =
        VungleRewardedAdapter(
            contextProvider,
            adUnitId,
            serverExtras,
            adm,
            reward,
            listener,
        )
}
