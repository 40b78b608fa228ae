package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker

/**
 * Initialized SDK context holder.
 * Contains all initialized components needed to create ad managers.
 */
internal data class CXSdkContext(
    val config: Config,
    val metricsTracker: MetricsTracker,
    val bannerManagerFactory: BannerManagerFactory,
    val interstitialManagerFactory: InterstitialManagerFactory,
    val rewardedManagerFactory: RewardedManagerFactory,
    val eventTracker: EventTracker,
)
