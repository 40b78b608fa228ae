package io.cloudx.sdk.adapter

/**
 * Size of a banner ad view in dp.
 */
data class CloudXAdViewSize(val w: Int, val h: Int) {
    companion object {
        val standard = CloudXAdViewSize(320, 50)
        val MREC = CloudXAdViewSize(300, 250)
    }
}
