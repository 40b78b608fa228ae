/*
 * Defines the Vungle SDK version the factories report as metadata, and the adapter version name.
 */
package io.cloudx.adapter.vungle

internal const val VungleAdsVersion = "7.6.1"
internal const val AdapterVersionName =
    "2.0.1"
