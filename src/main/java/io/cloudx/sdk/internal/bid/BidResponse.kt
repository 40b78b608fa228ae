package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toFailure
import org.json.JSONObject

/**
 * The answer to a bid request: its auction id and the bids, best first.
 */
internal data class BidResponse(
    val auctionId: String,
    val bids: List<Bid>,
)

/**
 * Reads an OpenRTB-shaped bid response: `id` (the auction id) and `seatbid[].bid[]`, where the seat
 * names the network, with `id`, `price`, `adm` and in `ext.cloudx` the `rank` and the adapter's
 * `adapter_extras` (string values). A response that can't be read is reported to [eventTracker].
 */
internal fun jsonToBidResponse(json: String, eventTracker: EventTracker): CXResult<BidResponse> = try {
    val root = JSONObject(json)
    val bids = mutableListOf<Bid>()
    val seatbids = root.optJSONArray("seatbid")
    for (i in 0 until (seatbids?.length() ?: 0)) {
        val seatbid = seatbids!!.getJSONObject(i)
        val network = AdNetwork(seatbid.getString("seat"))
        val seatBids = seatbid.getJSONArray("bid")
        for (j in 0 until seatBids.length()) {
            val bid = seatBids.getJSONObject(j)
            val cloudx = bid.optJSONObject("ext")?.optJSONObject("cloudx")
            val serverExtras = Bundle()
            cloudx?.optJSONObject("adapter_extras")?.let { extras ->
                extras.keys().forEach { serverExtras.putString(it, extras.getString(it)) }
            }
            bids += Bid(
                id = bid.getString("id"),
                adNetwork = network,
                adm = bid.optString("adm"),
                price = bid.optDouble("price", 0.0),
                rank = cloudx?.optInt("rank", bids.size + 1) ?: (bids.size + 1),
                serverExtras = serverExtras,
            )
        }
    }
    CXResult.Success(BidResponse(root.getString("id"), bids.sortedBy { it.rank }))
} catch (e: Exception) {
    eventTracker.trackError("Bid response parse failed", e.message ?: "")
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(e.message, e)
}
