/*
 * Rewarded factory that reports InMobiAdsVersion as its metadata through delegation. Each create
 * call returns a new InMobiRewardedAdapter.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

internal object RewardedFactory : CloudXRewardedAdapterFactory,
    CloudXAdapterMetaData by CloudXAdapterMetaData(InMobiAdsVersion) {

    /**
     * Every argument, including the reward, is forwarded unchanged, and each call returns its own
     * adapter instance.
     */
    override fun create(
        contextProvider: CloudXContextProvider, adUnitId: String, adm: String, serverExtras: Bundle,
        reward: CloudXReward, listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter = InMobiRewardedAdapter(
        contextProvider = contextProvider,
        adUnitId = adUnitId,
        serverExtras = serverExtras,
        adm = adm,
        reward = reward,
        listener = listener,
    )
}
