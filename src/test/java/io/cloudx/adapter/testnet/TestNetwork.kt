/*
 * The three factories build adapters that share TestNetwork's state: load success or failure is
 * decided only by the markup, and the record of what was shown is kept in its lists. A banner does
 * all of its work in load, adding its view to the container and reporting load, show and
 * impression together. Interstitial and rewarded ads report only load or error on load, and do
 * their show work in show. Nothing in this file clears last or shownMarkup, so they keep
 * accumulating across adapters.
 */
package io.cloudx.adapter.testnet

import android.app.Activity
import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * A network adapter for the tests, found by the SDK's adapter resolver for bidder "testnet": markup
 * with "nofill" fails to load, any other loads; a banner puts a view in its container and reports
 * show + impression, a full-screen ad does so when shown. [last] is the newest adapter's listener,
 * for a test to click, close or reward.
 */
object TestNetwork {
    /**
     * Typed Any? because it can hold a banner, interstitial or rewarded listener; a test casts it
     * to the kind it expects.
     */
    var last: Any? = null
    /**
     * Markup is appended on each banner load and each full-screen show, in call order.
     */
    val shownMarkup = mutableListOf<String>()

    /**
     * Only a substring test on the markup: "<ad>nofill</ad>" fails with ADAPTER_NO_FILL, while any
     * other markup, the empty string included, loads.
     */
    fun loadOrFail(adm: String, onLoad: () -> Unit, onError: (io.cloudx.sdk.CloudXError) -> Unit) =
        if ("nofill" in adm) onError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError()) else onLoad()
}

object BannerFactory : CloudXAdViewAdapterFactory {
    override fun create(
        contextProvider: CloudXContextProvider, adUnitId: String, adViewContainer: CloudXAdViewAdapterContainer,
        adm: String, serverExtras: Bundle, adViewSize: CloudXAdViewSize, listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter = object : CloudXAdViewAdapter {
        // One view per adapter, so destroy removes the same view that load added.
        private val view = View(contextProvider.context)
        // On success the listener becomes last, the view is added, then onLoad, the markup is
        // recorded, then onShow and onImpression. On failure only onError runs and nothing is
        // added or recorded.
        override fun load() = TestNetwork.loadOrFail(adm, {
            TestNetwork.last = listener
            adViewContainer.onAdd(view)
            listener.onLoad()
            TestNetwork.shownMarkup += adm
            listener.onShow()
            listener.onImpression()
        }, listener::onError)

        override fun destroy() = adViewContainer.onRemove(view)
    }
}

object InterstitialFactory : CloudXInterstitialAdapterFactory {
    override fun create(
        contextProvider: CloudXContextProvider, adUnitId: String, adm: String, serverExtras: Bundle,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter = object : CloudXInterstitialAdapter {
        override fun load() = TestNetwork.loadOrFail(adm, listener::onLoad, listener::onError)
        // The markup is recorded at show and not at load, so shownMarkup lists only ads that were
        // actually shown.
        override fun show(activity: Activity) {
            TestNetwork.last = listener
            TestNetwork.shownMarkup += adm
            listener.onShow()
            listener.onImpression()
        }
        override fun destroy() = Unit
    }
}

object RewardedFactory : CloudXRewardedAdapterFactory {
    override fun create(
        contextProvider: CloudXContextProvider, adUnitId: String, adm: String, serverExtras: Bundle,
        reward: CloudXReward, listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter = object : CloudXRewardedAdapter {
        override fun load() = TestNetwork.loadOrFail(adm, listener::onLoad, listener::onError)
        // Same show path as the interstitial; the reward is never granted here, only through the
        // listener that last exposes to a test.
        override fun show(activity: Activity) {
            TestNetwork.last = listener
            TestNetwork.shownMarkup += adm
            listener.onShow()
            listener.onImpression()
        }
        override fun destroy() = Unit
    }
}
