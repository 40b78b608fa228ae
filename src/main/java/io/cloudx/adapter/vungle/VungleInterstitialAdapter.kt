/*
 * Loads one Vungle interstitial from bid markup, plays it on request and forwards its callbacks to
 * a CloudX interstitial listener. load checks that Vungle is initialized and that the extras hold
 * a placement id, then creates the InterstitialAd, sets its callbacks and loads the markup. show
 * must follow a load that succeeded, because it plays only an ad Vungle reports as playable.
 * destroy clears the ad and listener references.
 */
package io.cloudx.adapter.vungle

import android.app.Activity
import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * Interstitial ad adapter for Vungle SDK.
 * Loads the bid markup into one InterstitialAd and forwards its callbacks to the listener.
 */
internal class VungleInterstitialAdapter(
    private val contextProvider: CloudXContextProvider,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?
) : CloudXInterstitialAdapter {

    /**
     * Log lines carry the ad unit id.
     */
    private val logger = CXLogger.forAdUnit("VungleInterstitialAdapter", adUnitId)

    /**
     * Set anew by each load that passes its checks and cleared by destroy; show treats null the
     * same as an ad not yet loaded.
     */
    private var interstitialAd: InterstitialAd? = null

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

        logger.d("Loading interstitial ad for Vungle placement: $vunglePlacementId")
        // Each such load replaces any earlier ad; callbacks are set inside apply before load(adm)
        // so this load's result is delivered.
        interstitialAd = InterstitialAd(contextProvider.context, vunglePlacementId).apply {
            setAdListener(object : InterstitialAdListener {
                override fun onAdLoaded(baseAd: BaseAd) {
                    logger.d("Interstitial ad loaded for Vungle placement: $vunglePlacementId")
                    listener?.onLoad()
                }

                override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                    logger.e("Interstitial ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
                    listener?.onError(adError.toCloudXError())
                }

                // Vungle's start maps to the CloudX show event, and its end further down maps to
                // hide.
                override fun onAdStart(baseAd: BaseAd) {
                    logger.d("Interstitial ad started for Vungle placement: $vunglePlacementId")
                    listener?.onShow()
                }

                override fun onAdImpression(baseAd: BaseAd) {
                    logger.d("Interstitial ad impression logged for Vungle placement: $vunglePlacementId")
                    listener?.onImpression()
                }

                override fun onAdClicked(baseAd: BaseAd) {
                    logger.d("Interstitial ad clicked for Vungle placement: $vunglePlacementId")
                    listener?.onClick()
                }

                override fun onAdEnd(baseAd: BaseAd) {
                    logger.d("Interstitial ad ended for Vungle placement: $vunglePlacementId")
                    listener?.onHide()
                }
            })
            load(adm)
        }
    }

    override fun show(activity: Activity) {
        // A local copy of the var property lets the check below smart-cast it to non-null for
        // play.
        val loadedAd = interstitialAd
        // The != true test is met both by a null ad and by one Vungle cannot play yet; each gives
        // ADAPTER_AD_NOT_READY instead of playing.
        if (loadedAd?.canPlayAd() != true) {
            logger.w("Interstitial ad not ready to show for Vungle placement: ${serverExtras.getVunglePlacementId()}")
            listener?.onError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded"))
            return
        }
        logger.d("Showing interstitial ad for Vungle placement: ${serverExtras.getVunglePlacementId()}")
        loadedAd.play(activity)
    }

    /**
     * Only clears the adapter's references; no method is called on the Vungle ad.
     */
    override fun destroy() {
        logger.d("Destroying interstitial ad for Vungle placement: ${serverExtras.getVunglePlacementId()}")
        interstitialAd = null
        listener = null
    }
}
