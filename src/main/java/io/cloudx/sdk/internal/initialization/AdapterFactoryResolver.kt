/*
 * Looks up adapter singletons by reflection for each configured network and groups them into the
 * five maps of AdapterFactories. Each lookup reads the static INSTANCE field, so every adapter
 * class must be a Kotlin object. A missing class is only logged, and that network is skipped for
 * that part. Any other reflection or cast error ends the whole resolution with INTERNAL_ERROR.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toFailure

/**
 * Finds each network's adapter parts in the build: the objects Initializer,
 * BidRequestExtrasProvider, BannerFactory, InterstitialFactory and RewardedFactory of package
 * io.cloudx.adapter.<network name, lowercased>. A part that is not there is left out.
 */
internal class AdapterFactoryResolver {

    private val logger = CXLogger.forComponent("AdapterFactoryResolver")

    fun resolveAdapterFactories(networks: Set<AdNetwork>): CXResult<AdapterFactories> = try {
        toSuccess(
            AdapterFactories(
                initializers = resolve<CloudXAdapterInitializer>(networks, "Initializer"),
                bidRequestExtrasProviders = resolve<CloudXAdapterBidRequestExtrasProvider>(networks, "BidRequestExtrasProvider"),
                banners = resolve<CloudXAdViewAdapterFactory>(networks, "BannerFactory"),
                interstitials = resolve<CloudXInterstitialAdapterFactory>(networks, "InterstitialFactory"),
                rewardedAds = resolve<CloudXRewardedAdapterFactory>(networks, "RewardedFactory"),
            )
        )
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("Adapter resolution failed: ${e.message}", e)
    }

    /**
     * For example, network name "Foo" and className "Initializer" give
     * io.cloudx.adapter.foo.Initializer. The result map holds only the networks whose class was
     * found.
     */
    private inline fun <reified T> resolve(networks: Set<AdNetwork>, className: String): Map<AdNetwork, T> =
        networks.mapNotNull { network ->
            val name = "io.cloudx.adapter.${network.networkName.lowercase()}.$className"
            val instance = try {
                Class.forName(name).getField("INSTANCE").get(null)
            } catch (e: ClassNotFoundException) {
                logger.d("No $className for ${network.networkName}")
                return@mapNotNull null
            }
            // Because T is reified the cast is checked, so an instance of the wrong type throws
            // ClassCastException, which resolveAdapterFactories catches.
            network to (instance as T)
        }.toMap()
}
