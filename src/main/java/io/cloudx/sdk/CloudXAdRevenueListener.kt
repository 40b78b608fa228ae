package io.cloudx.sdk

/**
 * Told of each impression: the network that served it and the revenue it earned (the winning bid's
 * CPM price divided by 1000).
 */
interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(adUnitId: String, networkName: String, revenue: Double)
}
