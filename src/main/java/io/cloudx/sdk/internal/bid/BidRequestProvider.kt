/*
 * Assembles one bid request JSON for each call to create. It holds a single impression keyed to
 * the ad unit, plus app, device and user objects read from process-wide providers and key-value
 * state. Its ext carries the SDK version and each adapter's extras. Nothing is cached between
 * calls, so each request reflects the sources' values at the moment it is built.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.state.SdkKeyValueState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON body of a bid request (OpenRTB-shaped) from the device, screen, connection,
 * user-agent, advertising-id and key-value sources, and the extras each adapter adds for its
 * network (bid tokens).
 */
internal class BidRequestProvider(
    private val bidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
) {

    /**
     * Suspends while the advertising id is fetched. auctionId becomes the top-level id, and a null
     * placement or customData is left out of imp.ext by putOpt.
     */
    suspend fun create(
        auctionId: String,
        adUnitId: String,
        adType: AdType,
        placement: String?,
        customData: String?,
    ): JSONObject {
        val context = ApplicationContext()
        val deviceInfo = DeviceInfoProvider.instance.deviceInfo
        val screenInfo = ScreenInfoProvider.instance.screenInfo
        val advertisingId = AdvertisingIdProvider.getInstance().getAdvertisingId()

        // instl is 0 for every banner type, MREC included, and 1 for any other ad type.
        val imp = JSONObject()
            .put("id", "1")
            .put("tagid", adUnitId)
            .put("instl", if (adType is AdType.Banner) 0 else 1)
            .put("ext", JSONObject().put("adType", adType.name).putOpt("placement", placement).putOpt("customData", customData))
        // Only Standard and MREC get a banner size; any other ad type sends no banner object.
        val size = when (adType) {
            AdType.Banner.Standard -> CloudXAdViewSize.standard
            AdType.Banner.MREC -> CloudXAdViewSize.MREC
            else -> null
        }
        size?.let { (w, h) -> imp.put("banner", JSONObject().put("w", w).put("h", h)) }

        // connectiontype is omitted when no connection info is available; lmt is 1 when limit ad
        // tracking is on, else 0.
        val device = JSONObject()
            .put("ua", UserAgentProvider.instance.userAgent)
            .put("make", deviceInfo.manufacturer)
            .put("model", deviceInfo.model)
            .put("hwv", deviceInfo.hardware)
            .put("os", deviceInfo.osName)
            .put("osv", deviceInfo.osVersionName)
            .put("language", deviceInfo.language)
            .put("carrier", deviceInfo.mobileCarrier)
            .put("devicetype", if (deviceInfo.isTablet) "tablet" else "phone")
            .put("w", screenInfo.widthPx)
            .put("h", screenInfo.heightPx)
            .put("ppi", screenInfo.densityDpi)
            .put("pxratio", screenInfo.density.toDouble())
            .putOpt("connectiontype", ConnectionInfoProvider.instance.getConnectionInfo()?.type?.name)
            .put("ifa", advertisingId.advertisingId)
            .put("lmt", if (advertisingId.isLimitAdTrackingEnabled) 1 else 0)

        // The user id is omitted when hashedUserId is null; toMap copies each key-value map before
        // it is wrapped in JSON.
        val user = JSONObject()
            .putOpt("id", SdkKeyValueState.hashedUserId)
            .put("ext", JSONObject().put("data", JSONObject(SdkKeyValueState.userKeyValues.toMap())))

        val app = JSONObject()
            .put("bundle", context.packageName)
            .put("ext", JSONObject().put("data", JSONObject(SdkKeyValueState.appKeyValues.toMap())))

        // Each network's extras sit under its name; a provider that answers null adds nothing.
        val adapterExtras = JSONObject()
        // provideExtras is called for every registered provider on every request, with the
        // application context.
        bidRequestExtrasProviders.forEach { (network, provider) ->
            provider.provideExtras(context)?.let { adapterExtras.put(network.networkName, JSONObject(it)) }
        }

        // imp always holds exactly one impression, with id "1".
        return JSONObject()
            .put("id", auctionId)
            .put("imp", JSONArray().put(imp))
            .put("app", app)
            .put("device", device)
            .put("user", user)
            .put("ext", JSONObject().put("sdkVersion", CloudX.getVersion()).put("adapterExtras", adapterExtras))
    }
}
