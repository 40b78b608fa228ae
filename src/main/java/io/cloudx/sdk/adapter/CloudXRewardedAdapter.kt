/*
 * Contract for a network's rewarded adapter: built from a bid's adm, server extras and a reward,
 * loaded, shown with an activity, then destroyed.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

interface CloudXRewardedAdapter {
    fun load()
    fun show(activity: Activity)
    fun destroy()
}

interface CloudXRewardedAdapterFactory {
    /**
     * RewardedManagerFactory passes a new default CloudXReward() here for every bid.
     */
    fun create(
        contextProvider: CloudXContextProvider,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter
}

interface CloudXRewardedAdapterListener {
    fun onLoad()
    fun onShow()
    fun onImpression()
    fun onClick()
    fun onUserRewarded(reward: CloudXReward)
    fun onHide()
    fun onError(error: CloudXError)
}
