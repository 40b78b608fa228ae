/*
 * Wraps an InMobiBanner so the CloudX SDK can load and tear down a banner ad. load checks SDK
 * initialisation and the placement ID from serverExtras. It then builds the banner with extras, no
 * animation and no auto-refresh, sizes it in pixels, adds it to the container and loads it from
 * the adm markup. InMobi callbacks reach the CloudX listener through an anonymous
 * BannerAdEventListener, and only load success, load failure, impression and click are forwarded.
 * destroy releases the banner, removes it from the container and clears both bannerView and
 * listener.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle
import android.widget.FrameLayout

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * Banner ad adapter for InMobi SDK.
 * Handles banner ad lifecycle management and event delegation.
 */
internal class InMobiBannerAdapter(
    private val contextProvider: CloudXContextProvider,
    adUnitId: String,
    private val adViewContainer: CloudXAdViewAdapterContainer,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?
) : CloudXAdViewAdapter {

    /**
     * Log lines are tagged with the ad unit ID passed to the constructor.
     */
    private val logger = CXLogger.forAdUnit("InMobiBannerAdapter", adUnitId)

    /**
     * Stays null until load passes both checks, and is reset to null by destroy.
     */
    private var bannerView: InMobiBanner? = null

    /**
     * Each failed precondition reports one error to the listener and returns before any banner is
     * created or added to the container.
     */
    override fun load() {
        // Check if InMobi SDK is initialized
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("InMobi SDK not initialized"))
            return
        }

        val inMobiPlacementId = serverExtras.getInMobiPlacementId()

        // Zero and negative IDs are rejected along with a missing one, so a placement ID of 0 ends
        // in ADAPTER_INVALID_SERVER_EXTRAS.
        if (inMobiPlacementId == null || inMobiPlacementId <= 0) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("InMobi placement ID is null or invalid"))
            return
        }

        logger.d("Loading banner ad for InMobi placement: $inMobiPlacementId")

        // The same context both builds the banner and supplies the display density used for
        // sizing.
        val context = contextProvider.context

        // Create InMobi banner
        bannerView = InMobiBanner(context, inMobiPlacementId)

        bannerView?.apply {
            // Configure the banner
            setExtras(getInMobiExtras())
            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            setEnableAutoRefresh(false)

            // Set listener
            setListener(createAdListener(inMobiPlacementId, this@InMobiBannerAdapter.listener))

            // Set layout params based on size
            // Sizes are in dp and scaled by density below: 320x50 at density 2.75 gives
            // 880x137 px, since toInt truncates.
            val size = adViewSize.w to adViewSize.h
            // Layout params are set before onAdd, so the container receives a view that is already
            // sized.
            layoutParams = FrameLayout.LayoutParams(
                (size.first * context.resources.displayMetrics.density).toInt(),
                (size.second * context.resources.displayMetrics.density).toInt()
            )

            // Add view to container
            adViewContainer.onAdd(this)

            // Start loading the ad
            logger.d("Starting to load banner ad for InMobi placement: $inMobiPlacementId")
            // Loads from the bid markup rather than fetching by placement alone; Kotlin's
            // toByteArray encodes adm as UTF-8.
            load(adm.toByteArray())
        }
    }

    override fun destroy() {
        // The ID is read again only for logging and may be null if load never got past its checks.
        val inMobiPlacementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying banner ad for InMobi placement: $inMobiPlacementId")
        // Inside run, this is the banner, so the same view that was destroyed is the one removed
        // from the container.
        bannerView?.run {
            destroy()
            adViewContainer.onRemove(this)
        }
        bannerView = null
        listener = null
    }

    /**
     * The adapter listener is captured as a value when load runs, so the callbacks use that
     * reference.
     */
    private fun createAdListener(
        inMobiPlacementId: Long,
        adapterListener: CloudXAdViewAdapterListener?
    ) = object : BannerAdEventListener() {
        // Fetch callbacks are only logged; the CloudX listener hears the outcome through the load
        // callbacks.
        override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
            logger.d("Banner ad fetched for InMobi placement: $inMobiPlacementId")
        }

        override fun onAdFetchFailed(ad: InMobiBanner, error: InMobiAdRequestStatus) {
            logger.e("Banner ad fetch failed for InMobi placement $inMobiPlacementId: ${error.message}")
        }

        override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
            logger.d("Banner ad loaded for InMobi placement: $inMobiPlacementId")
            adapterListener?.onLoad()
        }

        override fun onAdLoadFailed(ad: InMobiBanner, error: InMobiAdRequestStatus) {
            logger.e("Banner ad failed to load for InMobi placement $inMobiPlacementId with error: ${error.message} (${error.statusCode})")
            // The InMobi status is mapped to a CloudX error before it reaches the listener.
            adapterListener?.onError(error.convertToCloudXError())
        }

        override fun onAdImpression(ad: InMobiBanner) {
            logger.d("Banner ad impression logged for InMobi placement: $inMobiPlacementId")
            // A single impression fires onShow and then onImpression, in that order.
            adapterListener?.onShow()
            adapterListener?.onImpression()
        }

        override fun onAdClicked(ad: InMobiBanner, clicks: Map<Any, Any>) {
            logger.d("Banner ad clicked for InMobi placement: $inMobiPlacementId")
            adapterListener?.onClick()
        }

        // Display, dismiss and leave-app events are logged but not forwarded.
        override fun onAdDisplayed(ad: InMobiBanner) {
            logger.d("Banner ad displayed for InMobi placement: $inMobiPlacementId")
        }

        override fun onAdDismissed(ad: InMobiBanner) {
            logger.d("Banner ad dismissed for InMobi placement: $inMobiPlacementId")
        }

        override fun onUserLeftApplication(ad: InMobiBanner) {
            logger.d("User left application for InMobi placement: $inMobiPlacementId")
        }

        override fun onRewardsUnlocked(ad: InMobiBanner, rewards: Map<Any, Any>) {
            // Rewards are not part of banners, so this event is only logged as a warning.
            logger.w("Unexpected reward on banner ad (not supported): $rewards")
        }
    }
}
