package io.cloudx.sdk

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.state.SdkKeyValueState
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/**
 * The SDK's public entry point: initialization, logging, targeting key-values and the ad objects.
 */
object CloudX {

    private const val VERSION = "2.0.1"

    @JvmStatic
    fun getVersion(): String = VERSION

    @JvmStatic
    fun isInitialized(): Boolean = CXSdk.getInstance().initState.value is InitializationState.Initialized

    @JvmStatic
    fun initialize(configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener?) =
        CXSdk.getInstance().initialize(configuration, listener)

    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) {
        CXLogger.minLogLevel = level
    }

    /** Sent as the user id of later bid requests. */
    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        SdkKeyValueState.hashedUserId = hashedUserId
    }

    /** Sent in the user data of later bid requests. */
    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        SdkKeyValueState.userKeyValues[key] = value
    }

    /** Sent in the app data of later bid requests. */
    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        SdkKeyValueState.appKeyValues[key] = value
    }

    /** Clears the hashed user id and both key-value maps. */
    @JvmStatic
    fun clearAllKeyValues() {
        SdkKeyValueState.clear()
    }

    @JvmStatic
    fun createBanner(adUnitId: String): CloudXAdView = CloudXAdView(ApplicationContext(), adUnitId, AdType.Banner.Standard)

    @JvmStatic
    fun createMREC(adUnitId: String): CloudXAdView = CloudXAdView(ApplicationContext(), adUnitId, AdType.Banner.MREC)

    @JvmStatic
    fun createInterstitial(adUnitId: String): CloudXInterstitialAd = CloudXInterstitialAd(adUnitId)

    @JvmStatic
    fun createRewarded(adUnitId: String): CloudXRewardedAd = CloudXRewardedAd(adUnitId)
}

/**
 * The initialized SDK's context; an ad loaded before initialization has finished waits here.
 */
internal suspend fun awaitSdkContext(): CXSdkContext =
    CXSdk.getInstance().initState.filterIsInstance<InitializationState.Initialized>().first().sdkContext
