/*
 * Ad formats, each with a name; the standard banner and MREC are grouped under Banner.
 */
package io.cloudx.sdk.internal

sealed class AdType(val name: String) {
    sealed class Banner(name: String) : AdType(name) {
        object Standard : Banner("banner")
        object MREC : Banner("mrec")
    }

    object Interstitial : AdType("interstitial")
    object Rewarded : AdType("rewarded")
}
