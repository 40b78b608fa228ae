/*
 * Serves one InMobi interstitial for CloudX from bid markup. load reports to the listener when the
 * InMobi SDK is not initialized or when the server extras lack a positive placement id. Otherwise
 * it creates the InMobiInterstitial and loads the markup into it. InMobi's callbacks are passed on
 * to the listener as load, error, show, impression, click and hide. show works only once the ad is
 * ready, and destroy drops both the ad and the listener.
 */
package io.cloudx.adapter.inmobi

import android.app.Activity
import android.os.Bundle

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.toCloudXError

/**
 * Interstitial ad adapter for InMobi SDK.
 * Loads the bid markup into one InMobiInterstitial and forwards its callbacks to the listener.
 */
internal class InMobiInterstitialAdapter(
    private val contextProvider: CloudXContextProvider,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?
) : CloudXInterstitialAdapter {

    private val logger = CXLogger.forAdUnit("InMobiInterstitialAdapter", adUnitId)

    /**
     * This stays null until load gets past its checks, and it is set back to null by destroy.
     */
    private var interstitialAd: InMobiInterstitial? = null

    override fun load() {
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("InMobi SDK not initialized"))
            return
        }

        val inMobiPlacementId = serverExtras.getInMobiPlacementId()
        // A zero or negative id is rejected just like a missing one; for example, 0 stops here and
        // never reaches InMobi.
        if (inMobiPlacementId == null || inMobiPlacementId <= 0) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("InMobi placement ID is null or invalid"))
            return
        }

        logger.d("Loading interstitial ad for InMobi placement: $inMobiPlacementId")
        // The callbacks capture the id read above, so their log lines name the placement this ad
        // was created with.
        interstitialAd = InMobiInterstitial(contextProvider.context, inMobiPlacementId, object : InterstitialAdEventListener() {
            override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Interstitial ad loaded for InMobi placement: $inMobiPlacementId")
                listener?.onLoad()
            }

            override fun onAdLoadFailed(ad: InMobiInterstitial, error: InMobiAdRequestStatus) {
                logger.e("Interstitial ad failed to load for InMobi placement $inMobiPlacementId with error: ${error.message} (${error.statusCode})")
                listener?.onError(error.convertToCloudXError())
            }

            override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
                logger.d("Interstitial ad displayed for InMobi placement: $inMobiPlacementId")
                listener?.onShow()
            }

            override fun onAdImpression(ad: InMobiInterstitial) {
                logger.d("Interstitial ad impression logged for InMobi placement: $inMobiPlacementId")
                listener?.onImpression()
            }

            override fun onAdClicked(ad: InMobiInterstitial, clicks: Map<Any, Any>) {
                logger.d("Interstitial ad clicked for InMobi placement: $inMobiPlacementId")
                listener?.onClick()
            }

            override fun onAdDismissed(ad: InMobiInterstitial) {
                logger.d("Interstitial ad dismissed for InMobi placement: $inMobiPlacementId")
                listener?.onHide()
            }
        }).apply {
            // The extras are set before load, so they are already in place when the request is
            // made. Kotlin's toByteArray encodes the markup as UTF-8.
            setExtras(getInMobiExtras())
            load(adm.toByteArray())
        }
    }

    override fun show(activity: Activity) {
        val loadedAd = interstitialAd
        // The check fails both when no ad exists (null) and when the ad is not ready yet, for
        // example when show comes before onAdLoadSucceeded.
        if (loadedAd?.isReady != true) {
            // The placement id is read from the extras again because load kept it only in a local
            // variable.
            logger.w("Interstitial ad not ready to show for InMobi placement: ${serverExtras.getInMobiPlacementId()}")
            listener?.onError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded"))
            return
        }
        logger.d("Showing interstitial ad for InMobi placement: ${serverExtras.getInMobiPlacementId()}")
        loadedAd.show()
    }

    override fun destroy() {
        logger.d("Destroying interstitial ad for InMobi placement: ${serverExtras.getInMobiPlacementId()}")
        // With the listener null, every listener?. call becomes a no-op, so InMobi callbacks that
        // arrive after destroy go nowhere.
        interstitialAd = null
        listener = null
    }
}
