package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

/**
 * One bid of an auction: its id, the network that won it, its markup and price, and its rank
 * in the auction (1 = best).
 */
internal data class Bid(
    val id: String,
    val adNetwork: AdNetwork,
    val adm: String,
    val price: Double,
    val rank: Int,
)
