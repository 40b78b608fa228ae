/*
 * Supplies the CloudX SDK with Meta rewarded adapters. create hands its arguments straight to a
 * new MetaRewardedAdapter and returns it without loading it, so the caller must still call load.
 * The adapter metadata interface is delegated to a CloudXAdapterMetaData built from a fixed
 * string.
 */
package io.cloudx.adapter.meta

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterMetaData
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

object RewardedFactory : CloudXRewardedAdapterFactory,
    CloudXAdapterMetaData by CloudXAdapterMetaData("6.20.0") {
    override fun create(
        contextProvider: CloudXContextProvider,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener
    ): CloudXRewardedAdapter {
        // Each call builds a fresh adapter, and the singleton keeps no state between calls.
        return MetaRewardedAdapter(
            contextProvider = contextProvider,
            adUnitId = adUnitId,
            serverExtras = serverExtras,
            adm = adm,
            reward = reward,
            listener = listener
        )
    }
}
