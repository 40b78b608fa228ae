package io.cloudx.sdk.internal.geo

/**
 * Geo data fetched from the geo endpoint.
 * Contains both raw headers from the geo endpoint and processed values.
 */
data class GeoData(
    /**
     * Processed geo info (after applying geoHeaders mapping).
     */
    val processedGeoInfo: Map<String, String>,

    /**
     * Raw headers from the geo endpoint (before mapping).
     */
    val rawHeaders: Map<String, String>,

    /**
     * Hash of the normalized x-amzn-remapped-x-forwarded-for header.
     * Null if that header was not present in the response.
     */
    val hashedGeoIp: String?,
) {
    companion object {
        /**
         * Fallback returned whenever the geo fetch fails, so callers always get a value: both maps
         * empty and no IP hash.
         */
        val EMPTY = GeoData(emptyMap(), emptyMap(), null)
    }
}
