/*
 * Converts between JSON and the config types. toJson writes the config request body, and
 * jsonToConfig parses the init server's answer through private helpers for ad units, metrics,
 * bidder init data and arrays. Any JSONException raised while parsing, including the one thrown
 * for an unknown ad unit type, ends in a NETWORK_INVALID_RESPONSE failure rather than a partial
 * config. Missing optional sections fall back to empty lists, empty maps or default values.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toFailure
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSONObject.put with a null value would drop the key, so a null pluginVersion is written as an
 * explicit JSON null and the key is always present.
 */
internal fun toJson(configRequest: ConfigRequest): String = JSONObject()
    .put("bundle", configRequest.bundle)
    .put("os", configRequest.os)
    .put("osVersion", configRequest.osVersion)
    .put("deviceModel", configRequest.deviceModel)
    .put("deviceManufacturer", configRequest.deviceManufacturer)
    .put("sdkVersion", configRequest.sdkVersion)
    .put("pluginVersion", configRequest.pluginVersion ?: JSONObject.NULL)
    .put("advertisingId", configRequest.advertisingId)
    .put("dnt", configRequest.dnt)
    .toString()

/**
 * Required top-level strings throw if absent. adUnits, bidders, geoHeaders and trackers may be
 * missing, and each then becomes empty.
 */
internal fun jsonToConfig(json: String): CXResult<Config> = try {
    val root = JSONObject(json)
    // associateBy keeps the last entry when two ad units share an id or two bidders share a
    // network.
    toSuccess(
        Config(
            accountId = root.getString("accountId"),
            appId = root.getString("appId"),
            sessionId = root.getString("sessionId"),
            auctionEndpointUrl = root.getString("auctionEndpointUrl"),
            geoEndpointUrl = root.getString("geoEndpointUrl"),
            trackingEndpointUrl = root.getString("trackingEndpointUrl"),
            metricsEndpointUrl = root.getString("metricsEndpointUrl"),
            winLossEndpointUrl = root.getString("winLossEndpointUrl"),
            adUnits = root.objects("adUnits").map { it.toAdUnit() }.associateBy { it.id },
            bidders = root.objects("bidders").map { bidder ->
                Config.Bidder(
                    adNetwork = AdNetwork(bidder.getString("networkName")),
                    initData = bidder.optJSONObject("initData").toBundle(),
                )
            }.associateBy { it.adNetwork },
            geoHeaders = root.objects("geoHeaders").map {
                // Each geo header needs both source and target, or the whole config fails.
                Config.GeoHeader(source = it.getString("source"), target = it.getString("target"))
            },
            metrics = root.optJSONObject("metrics").toMetricsConfig(),
            trackers = root.optJSONArray("trackers").strings(),
            winLossPayload = root.optJSONObject("winLossPayload")?.let { payload ->
                payload.keys().asSequence().associateWith { payload.getString(it) }
            } ?: emptyMap(),
        )
    )
} catch (e: JSONException) {
    // Only JSONException is caught here; any other exception propagates to the caller.
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Invalid config: ${e.message}", e)
}

/**
 * The bid timeout defaults to 3000 ms and the load timeout to 10000 ms, and banner and MREC
 * refresh defaults to 30000 ms. The type must match one of the four lowercase names exactly.
 */
private fun JSONObject.toAdUnit(): Config.AdUnit {
    val id = getString("id")
    val bidTimeout = optLong("bidResponseTimeoutMillis", 3_000L)
    val loadTimeout = optLong("loadTimeoutMillis", 10_000L)
    return when (val type = getString("type")) {
        "banner" -> Config.AdUnit.Banner(id, bidTimeout, loadTimeout, optLong("refreshRateMillis", 30_000L))
        "mrec" -> Config.AdUnit.MREC(id, bidTimeout, loadTimeout, optLong("refreshRateMillis", 30_000L))
        "interstitial" -> Config.AdUnit.Interstitial(id, bidTimeout, loadTimeout)
        "rewarded" -> Config.AdUnit.Rewarded(id, bidTimeout, loadTimeout)
        else -> throw JSONException("Unknown ad unit type '$type' of '$id'")
    }
}

/**
 * Each flag is null when absent, so callers can tell unset from false. A flag value that is not a
 * boolean throws and fails the whole config. A null metrics object yields every default: a 60 s
 * interval, a sample rate of 1.0 and a queue size of 100.
 */
private fun JSONObject?.toMetricsConfig(): Config.MetricsConfig {
    fun flag(name: String): Boolean? = if (this != null && has(name)) getBoolean(name) else null
    return Config.MetricsConfig(
        sendIntervalSeconds = this?.optLong("sendIntervalSeconds", 60L) ?: 60L,
        sdkApiCallsEnabled = flag("sdkApiCallsEnabled"),
        networkCallsEnabled = flag("networkCallsEnabled"),
        networkCallsInitSdkReqEnabled = flag("networkCallsInitSdkReqEnabled"),
        networkCallsAdapterInitEnabled = flag("networkCallsAdapterInitEnabled"),
        networkCallsGeoReqEnabled = flag("networkCallsGeoReqEnabled"),
        networkCallsBidReqEnabled = flag("networkCallsBidReqEnabled"),
        networkCallsAdapterLoadEnabled = flag("networkCallsAdapterLoadEnabled"),
        networkCallsTimeToFirstAdEnabled = flag("networkCallsTimeToFirstAdEnabled"),
        sampleRate = this?.optDouble("sampleRate", 1.0) ?: 1.0,
        maxQueueSize = this?.optInt("maxQueueSize", 100) ?: 100,
    )
}

/**
 * Init data for an adapter initializer: arrays become string lists, other values strings.
 */
private fun JSONObject?.toBundle(): Bundle = Bundle().also { bundle ->
    this?.keys()?.forEach { key ->
        when (val value = get(key)) {
            is JSONArray -> bundle.putStringArrayList(key, ArrayList(value.strings()))
            else -> bundle.putString(key, value.toString())
        }
    }
}

/**
 * A missing array gives an empty list; an element that is not an object throws.
 */
private fun JSONObject.objects(name: String): List<JSONObject> =
    optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } } ?: emptyList()

/**
 * A null array gives an empty list.
 */
private fun JSONArray?.strings(): List<String> =
    this?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()
