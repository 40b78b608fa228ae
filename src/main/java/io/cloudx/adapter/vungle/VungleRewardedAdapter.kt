/*
 * Loads one Vungle rewarded ad from bid markup, plays it on request and forwards its callbacks,
 * the reward included, to a CloudX rewarded listener. load checks that Vungle is initialized and
 * that the extras hold a placement id, then creates the RewardedAd, sets its callbacks and loads
 * the markup. show plays only an ad Vungle reports as playable, so it must follow a successful
 * load. destroy clears the ad and listener references.
 */
package io.cloudx.adapter.vungle

import android.app.Activity
import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * Rewarded ad adapter for Vungle SDK.
 * Loads the bid markup into one RewardedAd and forwards its callbacks to the listener.
 */
internal class VungleRewardedAdapter(
    private val contextProvider: CloudXContextProvider,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?
) : CloudXRewardedAdapter {

    /**
     * Log lines carry the ad unit id.
     */
    private val logger = CXLogger.forAdUnit("VungleRewardedAdapter", adUnitId)

    /**
     * Replaced by each load that passes its checks and cleared by destroy; show treats null as an
     * ad not yet loaded.
     */
    private var rewardedAd: RewardedAd? = null

    override fun load() {
        // Failed checks report through the listener directly from load and create no Vungle
        // object.
        if (!VungleAds.isInitialized()) {
            logger.e("Vungle SDK not initialized")
            listener?.onError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Vungle SDK not initialized"))
            return
        }

        val vunglePlacementId = serverExtras.getVunglePlacementId()
        if (vunglePlacementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty"))
            return
        }

        logger.d("Loading rewarded ad for Vungle placement: $vunglePlacementId")
        // Any earlier ad is replaced; callbacks are attached inside apply before load(adm) so this
        // load's outcome is delivered.
        rewardedAd = RewardedAd(contextProvider.context, vunglePlacementId).apply {
            setAdListener(object : RewardedAdListener {
                override fun onAdLoaded(baseAd: BaseAd) {
                    logger.d("Rewarded ad loaded for Vungle placement: $vunglePlacementId")
                    listener?.onLoad()
                }

                override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                    logger.e("Rewarded ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
                    listener?.onError(adError.toCloudXError())
                }

                // Vungle's start becomes the CloudX show event, and its end further down becomes
                // hide.
                override fun onAdStart(baseAd: BaseAd) {
                    logger.d("Rewarded ad started for Vungle placement: $vunglePlacementId")
                    listener?.onShow()
                }

                override fun onAdImpression(baseAd: BaseAd) {
                    logger.d("Rewarded ad impression logged for Vungle placement: $vunglePlacementId")
                    listener?.onImpression()
                }

                override fun onAdClicked(baseAd: BaseAd) {
                    logger.d("Rewarded ad clicked for Vungle placement: $vunglePlacementId")
                    listener?.onClick()
                }

                // Hands on the reward given to the constructor; each reward callback passes that
                // same object.
                override fun onAdRewarded(baseAd: BaseAd) {
                    logger.d("Rewarded ad reward earned for Vungle placement: $vunglePlacementId")
                    listener?.onUserRewarded(reward)
                }

                override fun onAdEnd(baseAd: BaseAd) {
                    logger.d("Rewarded ad ended for Vungle placement: $vunglePlacementId")
                    listener?.onHide()
                }
            })
            load(adm)
        }
    }

    override fun show(activity: Activity) {
        // Copying the var property into a local lets the check below smart-cast it to non-null for
        // play.
        val loadedAd = rewardedAd
        // A null ad and one Vungle cannot play yet both meet != true and get ADAPTER_AD_NOT_READY
        // instead of playing.
        if (loadedAd?.canPlayAd() != true) {
            logger.w("Rewarded ad not ready to show for Vungle placement: ${serverExtras.getVunglePlacementId()}")
            listener?.onError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded"))
            return
        }
        logger.d("Showing rewarded ad for Vungle placement: ${serverExtras.getVunglePlacementId()}")
        loadedAd.play(activity)
    }

    /**
     * Only clears the adapter's references; nothing is called on the Vungle ad.
     */
    override fun destroy() {
        logger.d("Destroying rewarded ad for Vungle placement: ${serverExtras.getVunglePlacementId()}")
        rewardedAd = null
        listener = null
    }
}
