package io.cloudx.adapter.inmobi

/**
 * Version of this adapter
 */
internal const val AdapterVersionName = "2.0.1"

/**
 * InMobi Ads SDK Version
 */
internal const val InMobiAdsVersion = "11.1.0"
