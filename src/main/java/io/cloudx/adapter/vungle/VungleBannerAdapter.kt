/*
 * Loads a Vungle banner or MREC from bid markup and passes its events to a CloudX ad view
 * listener. load first checks that the Vungle SDK is initialized and that the server extras hold a
 * placement id, and reports an error and returns if either check fails. It then builds the Vungle
 * view, attaches the callback object from createAdListener, hands the view to the container and
 * loads the markup. destroy finishes the ad, takes the view out of the container and clears both
 * references.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * Banner ad adapter for Vungle SDK.
 * Handles banner ad lifecycle management and event delegation.
 */
internal class VungleBannerAdapter(
    private val contextProvider: CloudXContextProvider,
    adUnitId: String,
    private val adViewContainer: CloudXAdViewAdapterContainer,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?
) : CloudXAdViewAdapter {

    /**
     * Log lines carry the ad unit id, and this is the constructor's only use of it.
     */
    private val logger = CXLogger.forAdUnit("VungleBannerAdapter", adUnitId)

    private var bannerView: VungleBannerView? = null

    override fun load() {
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

        logger.d("Loading banner ad for Vungle placement: $vunglePlacementId")

        // Only MREC maps to Vungle's MREC size; any other CloudX size gets Vungle's banner size.
        val adSize = if (adViewSize == CloudXAdViewSize.MREC) VungleAdSize.MREC else VungleAdSize.BANNER

        // Inside apply the callback object is set before load(adm), so this load's result reaches
        // it, and the view is in the container before loading starts.
        bannerView = VungleBannerView(contextProvider.context, vunglePlacementId, adSize).apply {
            // The adapter listener held now is passed as a value; the callback object forwards to
            // that reference rather than rereading the field.
            setAdListener(createAdListener(vunglePlacementId, this@VungleBannerAdapter.listener))
            adViewContainer.onAdd(this)
            load(adm)
        }
    }

    /**
     * The view is finished and removed only if load got as far as creating it; the logged
     * placement id is read from the extras again.
     */
    override fun destroy() {
        logger.d("Destroying banner ad for Vungle placement: ${serverExtras.getVunglePlacementId()}")
        bannerView?.run {
            finishAd()
            adViewContainer.onRemove(this)
        }
        bannerView = null
        listener = null
    }

    private fun createAdListener(
        vunglePlacementId: String,
        adapterListener: CloudXAdViewAdapterListener?
    ) = object : BannerAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            logger.d("Banner ad loaded for Vungle placement: $vunglePlacementId")
            adapterListener?.onLoad()
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            logger.e("Banner ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            adapterListener?.onError(adError.toCloudXError())
        }

        // Vungle's start of the ad becomes the CloudX show event.
        override fun onAdStart(baseAd: BaseAd) {
            logger.d("Banner ad started for Vungle placement: $vunglePlacementId")
            adapterListener?.onShow()
        }

        override fun onAdImpression(baseAd: BaseAd) {
            logger.d("Banner ad impression logged for Vungle placement: $vunglePlacementId")
            adapterListener?.onImpression()
        }

        override fun onAdClicked(baseAd: BaseAd) {
            logger.d("Banner ad clicked for Vungle placement: $vunglePlacementId")
            adapterListener?.onClick()
        }

        // A banner's end is only logged; no hide event goes to the listener.
        override fun onAdEnd(baseAd: BaseAd) {
            logger.d("Banner ad ended for Vungle placement: $vunglePlacementId")
        }
    }
}
