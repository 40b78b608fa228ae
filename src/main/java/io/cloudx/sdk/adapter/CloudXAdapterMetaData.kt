package io.cloudx.sdk.adapter

/**
 * Version of the ad network SDK an adapter is built for.
 */
interface CloudXAdapterMetaData {
    val sdkVersion: String
}

fun CloudXAdapterMetaData(sdkVersion: String): CloudXAdapterMetaData = object : CloudXAdapterMetaData {
    override val sdkVersion: String = sdkVersion
}
