/*
 * Checks that an ad unit id exists in the SDK configuration and has the requested ad type,
 * returning a typed CXResult. Each validator looks the id up in adUnits, asks createAdUnitError
 * for a failure, and casts only once that returns null, so the cast matches the checked type.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult

/**
 * Covers all four AdUnit subtypes, so createAdUnitError can compare by AdType instead of by class.
 */
internal fun Config.AdUnit.toAdType(): AdType = when (this) {
    is Config.AdUnit.MREC -> AdType.Banner.MREC
    is Config.AdUnit.Banner -> AdType.Banner.Standard
    is Config.AdUnit.Interstitial -> AdType.Interstitial
    is Config.AdUnit.Rewarded -> AdType.Rewarded
}

internal fun Config.validateInterstitialAdUnit(adUnitId: String): CXResult<Config.AdUnit.Interstitial> {
    val foundAdUnit = adUnits[adUnitId]
    createAdUnitError(adUnitId, foundAdUnit, AdType.Interstitial)?.let { error ->
        return CXResult.Failure(error)
    }
    return CXResult.Success(foundAdUnit as Config.AdUnit.Interstitial)
}

internal fun Config.validateRewardedAdUnit(adUnitId: String): CXResult<Config.AdUnit.Rewarded> {
    val foundAdUnit = adUnits[adUnitId]
    createAdUnitError(adUnitId, foundAdUnit, AdType.Rewarded)?.let { error ->
        return CXResult.Failure(error)
    }
    return CXResult.Success(foundAdUnit as Config.AdUnit.Rewarded)
}

internal fun Config.validateBannerAdUnit(
    adUnitId: String,
    expectedAdType: AdType,
): CXResult<Config.AdUnit> {
    val foundAdUnit = adUnits[adUnitId]
    createAdUnitError(adUnitId, foundAdUnit, expectedAdType)?.let { error ->
        return CXResult.Failure(error)
    }
    // The assertion holds because createAdUnitError returns an error for a null lookup;
    // expectedAdType decides between MREC and Standard.
    return CXResult.Success(foundAdUnit!!)
}

/**
 * Null means valid; a missing id yields an error listing every configured id, e.g. ids a and b
 * give "Available ad units: [a, b]".
 */
private fun Config.createAdUnitError(
    adUnitId: String,
    foundAdUnit: Config.AdUnit?,
    expectedAdType: AdType,
): CloudXError? {
    if (foundAdUnit == null) {
        val availableAdUnits = adUnits.keys.joinToString(", ")
        return CloudXErrorCode.INVALID_AD_UNIT.toCloudXError("Ad unit '$adUnitId' not found in SDK configuration. Available ad units: [$availableAdUnits].")
    }

    val actualAdType = foundAdUnit.toAdType()
    if (actualAdType != expectedAdType) {
        return CloudXErrorCode.INVALID_AD_UNIT.toCloudXError("Ad unit '$adUnitId' exists but has wrong ad type. Requested: ${expectedAdType::class.java.simpleName}, Actual: ${actualAdType::class.java.simpleName ?: "Unknown"}.")
    }

    return null
}
