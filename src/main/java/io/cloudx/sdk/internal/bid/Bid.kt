package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * One bid of an auction: its id, the network that won it, its markup and price, and its rank
 * in the auction (1 = best), and the values its network's adapter reads (e.g. a placement id).
 */
internal data class Bid(
    val id: String,
    val adNetwork: AdNetwork,
    val adm: String,
    val price: Double,
    val rank: Int,
    val serverExtras: Bundle = Bundle(),
)
