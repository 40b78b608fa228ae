package io.cloudx.sdk.internal

/**
 * An ad network, by the name its bidder has in the config; its adapter lives in
 * io.cloudx.adapter.<networkName lowercased>.
 */
data class AdNetwork(val networkName: String)
