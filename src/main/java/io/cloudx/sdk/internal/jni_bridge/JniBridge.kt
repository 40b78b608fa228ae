/*
 * Exposes the CloudX Android SDK to native code as a set of `@JvmStatic` entry points on one
 * singleton, each forwarding to `CloudX` or to a per-format ad manager. Nearly every entry point
 * launches its work on a main-thread coroutine scope and returns at once, so results reach the
 * caller only through the listeners it passes in. The exceptions are the getters and the two
 * `is...Ready` checks, which run on the caller's thread. Banner and MREC views are delegated to
 * two separate `JniAdViewManager` instances. Interstitial and rewarded ads are kept here in maps
 * keyed by ad unit id, created on first load and reused until destroyed.
 */
package io.cloudx.sdk.internal.jni_bridge

import android.app.Activity
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ComponentLogger
import io.cloudx.sdk.internal.jni_bridge.internal.JniAdViewManager
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Thin JNI bridge for native code - only contains static entry points.
 * Business logic stays in Android SDK.
 */
internal object JniBridge {

    /**
     * `Dispatchers.Main.immediate` runs the block inline when the caller is already on the main
     * thread and otherwise posts it to the main looper. This gives ad and view work main-thread
     * access no matter which thread native code calls from.
     */
    private val scope by lazy {
        CoroutineScope(Dispatchers.Main.immediate)
    }

    private val logger: ComponentLogger = CXLogger.forComponent("JniBridge")

    // Fullscreen ad storage
    private val interstitials = Collections.synchronizedMap(mutableMapOf<String, CloudXInterstitialAd>())
    /**
     * Both maps hold at most one ad object per ad unit id. The synchronized wrappers guard single
     * get, put and remove calls, because the `is...Ready` checks read the maps off the main
     * thread.
     */
    private val rewardedAds = Collections.synchronizedMap(mutableMapOf<String, CloudXRewardedAd>())

    // Banner/MREC ad managers
    private val bannerManager by lazy { JniAdViewManager(false) }
    /**
     * Banner calls always go to the instance built with `false` and MREC calls to the one built
     * with `true`. Each format's ad unit ids are therefore resolved within its own manager.
     */
    private val mrecManager by lazy { JniAdViewManager(true) }

    // Core SDK methods

    @JvmStatic
    fun getVersion(): String = CloudX.getVersion()

    /**
     * Answered synchronously on the calling thread, unlike `initialize`, so it can report false
     * while a launched initialization is still pending.
     */
    @JvmStatic
    fun isInitialized(): Boolean = CloudX.isInitialized()

    @JvmStatic
    fun initialize(appKey: String, pluginVersion: String?, listener: CloudXInitializationListener) {
        // Returns before initialization starts; completion or failure is reported only through
        // `listener`.
        scope.launch {
            logger.i("initialize(appKey=$appKey, pluginVersion=$pluginVersion)")

            val configBuilder = CloudXInitializationConfiguration.builder(appKey)
            // A null `pluginVersion` leaves the builder's plugin version unset rather than setting
            // it to null.
            pluginVersion?.let { configBuilder.setPluginVersion(it) }
            CloudX.initialize(configBuilder.build(), listener)
        }
    }

    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        scope.launch {
            logger.i("setMinLogLevel(logLevelName=$logLevelName)")

            // Matching ignores case, so any casing of an enum entry's name selects that entry.
            val logLevel = CloudXLogLevel.entries.find {
                it.name.equals(logLevelName, ignoreCase = true)
            }

            // An unrecognized name is logged as an error and the current level is left unchanged.
            if (logLevel == null) {
                logger.e("setMinLogLevel: Invalid log level name: $logLevelName")
                return@launch
            }

            CloudX.setMinLogLevel(logLevel)
        }
    }

    // User data methods

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        scope.launch {
            logger.i("setHashedUserId(hashedUserId=$hashedUserId)")
            CloudX.setHashedUserId(hashedUserId)
        }
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setUserKeyValue(key=$key, value=$value)")
            CloudX.setUserKeyValue(key, value)
        }
    }

    // App data methods

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setAppKeyValue(key=$key, value=$value)")
            CloudX.setAppKeyValue(key, value)
        }
    }

    @JvmStatic
    fun clearAllKeyValues() {
        scope.launch {
            logger.i("clearAllKeyValues()")
            CloudX.clearAllKeyValues()
        }
    }

    // Banner methods

    @JvmStatic
    fun createBanner(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // `adUnitId` becomes the handle for this view: the show, hide, load, refresh, placement,
        // custom data and destroy calls below pass the same id to `bannerManager`.
        scope.launch {
            logger.i("createBanner(adUnitId=$adUnitId, position=$position)")

            bannerManager.createAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    fun showBanner(adUnitId: String) {
        scope.launch {
            logger.i("showBanner(adUnitId=$adUnitId)")
            bannerManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        scope.launch {
            logger.i("hideBanner(adUnitId=$adUnitId)")
            bannerManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun loadBanner(adUnitId: String) {
        scope.launch {
            logger.i("loadBanner(adUnitId=$adUnitId)")
            bannerManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setBannerPlacement(adUnitId=$adUnitId, placement=$placement)")
            // `placement` may be null and is forwarded unchanged; any handling of null belongs to
            // the manager.
            bannerManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setBannerCustomData(adUnitId=$adUnitId, customData=$customData)")
            bannerManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        scope.launch {
            logger.i("destroyBanner(adUnitId=$adUnitId)")
            // After destruction, later banner calls with this id depend on how the manager treats
            // an unknown id.
            bannerManager.destroy(adUnitId)
        }
    }

    // MREC methods

    @JvmStatic
    fun createMrec(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        scope.launch {
            logger.i("createMrec(adUnitId=$adUnitId, position=$position)")

            // Same flow as `createBanner`, but the view is kept in `mrecManager`, so MREC and
            // banner ids are tracked separately.
            mrecManager.createAdView(activity, adUnitId, position, listener, revenueListener)
        }
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        scope.launch {
            logger.i("showMrec(adUnitId=$adUnitId)")
            mrecManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        scope.launch {
            logger.i("hideMrec(adUnitId=$adUnitId)")
            mrecManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        scope.launch {
            logger.i("loadMrec(adUnitId=$adUnitId)")
            mrecManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setMrecPlacement(adUnitId=$adUnitId, placement=$placement)")
            mrecManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setMrecCustomData(adUnitId=$adUnitId, customData=$customData)")
            mrecManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        scope.launch {
            logger.i("destroyMrec(adUnitId=$adUnitId)")
            mrecManager.destroy(adUnitId)
        }
    }

    // Interstitial methods

    @JvmStatic
    fun loadInterstitial(
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        scope.launch {
            logger.i("loadInterstitial(adUnitId=$adUnitId)")

            // A second load for the same unit reuses the stored ad instead of creating a new one.
            val ad = interstitials[adUnitId] ?: createAndStoreInterstitial(adUnitId)
            // Listeners are reassigned on every load, so callbacks go to whichever listeners the
            // latest load passed in.
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placement: String?,
        customData: String?
    ) {
        scope.launch {
            logger.i("showInterstitial(adUnitId=$adUnitId, placement=$placement, customData=$customData)")

            // If no ad was ever loaded for this id, or it was destroyed, the call does nothing and
            // logs nothing beyond the entry line.
            interstitials[adUnitId]?.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        scope.launch {
            logger.i("destroyInterstitial(adUnitId=$adUnitId)")

            // Destroy runs before removal so the ad is released while still reachable. `remove`
            // runs even when no entry existed.
            interstitials[adUnitId]?.destroy()
            interstitials.remove(adUnitId)
        }
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        // Runs synchronously on the caller's thread. If it is called just after `loadInterstitial`
        // from a background thread, the launched load may not have stored the ad yet, and the
        // result is false.
        logger.i("isInterstitialReady(adUnitId=$adUnitId)")
        // An unknown id yields false rather than an error.
        return interstitials[adUnitId]?.isAdReady() ?: false
    }

    @JvmStatic
    fun destroyAllInterstitials() {
        scope.launch {
            logger.i("destroyAllInterstitials()")

            // Every stored ad is destroyed first, and then the map is emptied in one step.
            interstitials.values.forEach { ad -> ad.destroy() }
            interstitials.clear()
        }
    }

    /**
     * Only reached from inside `loadInterstitial`'s coroutine, so creation and storing happen on
     * the main thread.
     */
    private fun createAndStoreInterstitial(adUnitId: String): CloudXInterstitialAd {
        logger.i("createAndStoreInterstitial(adUnitId=$adUnitId)")

        val ad = CloudX.createInterstitial(adUnitId)
        // Storing under `adUnitId` is what lets the show, destroy and ready calls find this ad
        // later.
        interstitials[adUnitId] = ad
        return ad
    }

    // Rewarded methods

    @JvmStatic
    fun loadRewarded(
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        scope.launch {
            logger.i("loadRewarded(adUnitId=$adUnitId)")
            // Same reuse-or-create flow as interstitials: the first load creates and stores the
            // ad, and later loads reuse it and replace its listeners.
            val ad = rewardedAds[adUnitId] ?: createAndStoreRewarded(adUnitId)
            ad.listener = listener
            ad.revenueListener = revenueListener
            ad.load()
        }
    }

    @JvmStatic
    fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placement: String?,
        customData: String?
    ) {
        scope.launch {
            logger.i("showRewarded(adUnitId=$adUnitId, placement=$placement, customData=$customData)")

            // A missing entry makes this a silent no-op, as with interstitials.
            rewardedAds[adUnitId]?.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        scope.launch {
            logger.i("destroyRewarded(adUnitId=$adUnitId)")

            // Destroys the ad and drops its entry, so the next `loadRewarded` for this id creates
            // a fresh ad.
            rewardedAds[adUnitId]?.destroy()
            rewardedAds.remove(adUnitId)
        }
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        logger.i("isRewardedReady(adUnitId=$adUnitId)")
        // Synchronous read like `isInterstitialReady`; it returns false for unknown ids or before
        // a pending load has stored the ad.
        return rewardedAds[adUnitId]?.isAdReady() ?: false
    }

    @JvmStatic
    fun destroyAllRewarded() {
        scope.launch {
            logger.i("destroyAllRewarded()")

            // Each rewarded ad is destroyed before the map is cleared, leaving no entries for
            // later calls to find.
            rewardedAds.values.forEach { ad -> ad.destroy() }
            rewardedAds.clear()
        }
    }

    private fun createAndStoreRewarded(adUnitId: String): CloudXRewardedAd {
        logger.i("createAndStoreRewarded(adUnitId=$adUnitId)")

        // The ad is created without listeners; `loadRewarded` assigns them right after this
        // returns and before calling `load`.
        val ad = CloudX.createRewarded(adUnitId)
        rewardedAds[adUnitId] = ad
        return ad
    }
}
