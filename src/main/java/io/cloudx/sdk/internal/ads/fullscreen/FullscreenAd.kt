package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.awaitSdkContext
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.AdListener
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * What an interstitial and a rewarded ad of one ad unit share: [load] makes the ad unit's manager
 * (once the SDK is initialized; a load made before waits for it), then [show] once [isAdReady].
 */
internal class FullscreenAd(
    private val adUnitId: String,
    name: String,
    private val events: AdListener,
    private val createManager: (CXSdkContext, AdListener) -> CXResult<FullscreenAdManager<*>>,
) {
    private val logger = CXLogger.forAdUnit(name, adUnitId)
    private val scope = ThreadUtils.createMainScope(name)
    private var manager: FullscreenAdManager<*>? = null
    private var pendingLoad: Job? = null

    fun load() {
        // A load made while the SDK or the manager is still awaited is that same load.
        if (pendingLoad?.isActive == true) return
        pendingLoad = scope.launch {
            val manager = manager ?: when (val result = createManager(awaitSdkContext(), events)) {
                is CXResult.Failure -> return@launch events.onAdLoadFailed(result.error)
                is CXResult.Success -> result.value.also { manager = it }
            }
            manager.load()
        }
    }

    fun isAdReady(): Boolean = manager?.isReady == true

    /** [placement] and [customData] name the showing in the log. */
    fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(placement=$placement, customData=$customData)")
        manager?.show(activity)
            ?: events.onAdDisplayFailed(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError())
    }

    fun destroy() {
        scope.cancel()
        manager?.destroy()
        manager = null
    }
}
