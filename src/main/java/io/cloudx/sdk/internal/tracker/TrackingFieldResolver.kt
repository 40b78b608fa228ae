package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.geo.GeoData
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves the field paths the config names for tracking payloads:
 * `sdk.sessionId`, `sdk.accountId`, `sdk.appId`, `sdk.auctionId`, `geo.<field>` (mapped geo
 * headers), `bidResponse.<path>` (the auction's response) and `bid.<path>` (the bid of that
 * response with the given id), where <path> is dot-separated keys.
 */
class TrackingFieldResolver(private val config: Config) {

    private val responses = ConcurrentHashMap<String, JSONObject>()

    @Volatile
    private var geoData: GeoData = GeoData.EMPTY

    fun setGeoData(geoData: GeoData) {
        this.geoData = geoData
    }

    fun setResponseData(auctionId: String, bidResponse: JSONObject) {
        responses[auctionId] = bidResponse
    }

    fun resolveField(auctionId: String?, bidId: String?, field: String): Any? {
        val path = field.split(".")
        val response = auctionId?.let { responses[it] }
        return when (path.first()) {
            "sdk" -> when (path.getOrNull(1)) {
                "sessionId" -> config.sessionId
                "accountId" -> config.accountId
                "appId" -> config.appId
                "auctionId" -> auctionId
                else -> null
            }
            "geo" -> geoData.processedGeoInfo[path.drop(1).joinToString(".")]
            "bidResponse" -> response?.walk(path.drop(1))
            "bid" -> response?.findBid(bidId)?.walk(path.drop(1))
            else -> null
        }
    }

    /**
     * The values of the config's trackers, in order, joined by ';' (missing values empty).
     */
    fun buildPayload(auctionId: String?, bidId: String?): String =
        config.trackers.joinToString(";") { resolveField(auctionId, bidId, it)?.toString().orEmpty() }

    private fun JSONObject.findBid(bidId: String?): JSONObject? {
        val seatbids = optJSONArray("seatbid") ?: return null
        for (i in 0 until seatbids.length()) {
            val bids = seatbids.getJSONObject(i).optJSONArray("bid") ?: continue
            for (j in 0 until bids.length()) {
                if (bids.getJSONObject(j).optString("id") == bidId) return bids.getJSONObject(j)
            }
        }
        return null
    }

    private fun JSONObject.walk(keys: List<String>): Any? =
        keys.fold(this as Any?) { node, key ->
            when (node) {
                is JSONObject -> node.opt(key)
                is JSONArray -> key.toIntOrNull()?.let { node.opt(it) }
                else -> null
            }
        }
}
