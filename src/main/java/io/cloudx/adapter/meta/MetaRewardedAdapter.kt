/*
 * Wraps a Meta Audience Network rewarded interstitial so the CloudX SDK can load, show and destroy
 * it through CloudXRewardedAdapter. load reads the placement ID from serverExtras and builds a
 * RewardedInterstitialAd with the adm bid payload. It also attaches a listener that forwards each
 * Meta callback to the CloudX listener. show checks the stored ad's state before displaying it,
 * and destroy releases the ad and drops the listener. A flag shared by the closed and
 * Activity-destroyed callbacks lets onHide reach the listener at most once per load. The expected
 * call order is load, then show after onLoad, then destroy.
 */
package io.cloudx.adapter.meta

import android.app.Activity
import android.os.Bundle
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedInterstitialAd
import com.facebook.ads.RewardedInterstitialAdExtendedListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ScopedLogger
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

class MetaRewardedAdapter(
    private val contextProvider: CloudXContextProvider,
    adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
) : CloudXRewardedAdapter {

    /**
     * Set only by load and cleared by destroy. A show before any load, or after destroy, therefore
     * finds null and reports not ready.
     */
    private var ad: RewardedInterstitialAd? = null

    private val logger: ScopedLogger = CXLogger.forAdUnit("MetaRewardedAdapter", adUnitId)
    /**
     * Whichever of the closed or Activity-destroyed callbacks arrives first flips this and sends
     * onHide; the later one is dropped.
     */
    private val onAdHiddenCalled = AtomicBoolean(false)

    override fun load() {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        // A missing or empty placement ID fails fast with ADAPTER_INVALID_SERVER_EXTRAS. No new ad
        // is created and the ad field is left as it was.
        if (metaPlacementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Meta placement ID is null or empty")
            )
            return
        }

        // Reset dedupe flag for new ad instance
        onAdHiddenCalled.set(false)

        logger.d("Loading rewarded ad for Meta placement: $metaPlacementId")
        // Creating the ad and starting its load happen in one step. The outcome arrives only
        // through the listener object below, never as a return value.
        ad = RewardedInterstitialAd(
            contextProvider.context, metaPlacementId
        ).apply {
            loadAd(
                buildLoadAdConfig()
                    .withAdListener(
                        object : RewardedInterstitialAdExtendedListener {
                            // Load failures and later playback failures both arrive here and are
                            // forwarded through the same onError path.
                            override fun onError(ad: Ad?, adError: AdError?) {
                                logger.e("Rewarded ad error for Meta placement $metaPlacementId with error: ${adError?.errorMessage} (${adError?.errorCode})")
                                listener?.onError(
                                    adError.toCloudXError()
                                )
                            }

                            override fun onAdLoaded(ad: Ad?) {
                                logger.d("Rewarded ad loaded successfully for Meta placement: $metaPlacementId")
                                listener?.onLoad()
                            }

                            override fun onAdClicked(ad: Ad?) {
                                logger.d("Rewarded ad clicked for Meta placement: $metaPlacementId")
                                listener?.onClick()
                            }

                            override fun onLoggingImpression(ad: Ad?) {
                                logger.d("Rewarded ad impression logged for Meta placement: $metaPlacementId")
                                listener?.onImpression()
                            }

                            // The reward given to the constructor is passed on unchanged. This
                            // callback does not touch the hide flag, so a completed view still
                            // needs a close or Activity teardown to produce onHide.
                            override fun onRewardedInterstitialCompleted() {
                                logger.d("Rewarded ad completed for Meta placement: $metaPlacementId")
                                // Fire reward
                                listener?.onUserRewarded(
                                    reward
                                )
                                // onHide is also fired by onRewardedInterstitialClosed
                            }

                            override fun onRewardedInterstitialClosed() {
                                logger.d("Rewarded ad closed for Meta placement: $metaPlacementId")
                                if (onAdHiddenCalled.compareAndSet(false, true)) {
                                    listener?.onHide()
                                }
                            }

                            // Covers the case where the hosting Activity is torn down without a
                            // normal close, so the listener still gets exactly one onHide.
                            override fun onRewardedInterstitialActivityDestroyed() {
                                logger.d("Rewarded ad Activity destroyed for Meta placement: $metaPlacementId")
                                if (onAdHiddenCalled.compareAndSet(false, true)) {
                                    listener?.onHide()
                                }
                            }
                        }
                    )
                    .withBid(adm)
                    .build()
            )
        }
    }

    override fun show(activity: Activity) {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        logger.d("Attempting to show rewarded ad for Meta placement: $metaPlacementId")
        val loadedAd = ad
        when {
            // Comparing with true covers both a null ad and one whose load has not finished yet,
            // for example show called before onLoad.
            loadedAd?.isAdLoaded != true -> {
                logger.w("Rewarded ad not ready to show for Meta placement: $metaPlacementId (ad not loaded)")
                listener?.onError(
                    CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded")
                )
            }

            // Reached only when the ad is loaded, so loadedAd is non-null here. An ad Meta reports
            // as invalidated is turned into ADAPTER_AD_EXPIRED and is not shown.
            loadedAd.isAdInvalidated -> {
                logger.w("Rewarded ad invalidated for Meta placement: $metaPlacementId")
                listener?.onError(
                    CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Rewarded ad is invalidated")
                )
            }

            else -> {
                logger.d("Showing rewarded ad for Meta placement: $metaPlacementId")
                loadedAd.show()
                // onShow is sent right after display is requested, not from a Meta callback.
                listener?.onShow()
            }
        }
    }

    override fun destroy() {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        logger.d("Destroying rewarded ad for Meta placement: $metaPlacementId")
        ad?.destroy()
        ad = null
        // After this, Meta callbacks still in flight reach no one, because every forward goes
        // through listener?.
        listener = null
    }
}
