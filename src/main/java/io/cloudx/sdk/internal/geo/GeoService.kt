package io.cloudx.sdk.internal.geo

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.normalizeAndHash

/**
 * Service for fetching and processing geo data.
 *
 * Encapsulates the business logic of:
 * - HTTP fetching via GeoApi
 * - Mapping raw headers to processed geoInfo fields
 * - Extracting and hashing the forwarded-for IP address
 */
internal class GeoService(
    private val geoEndpointUrl: String,
    private val geoHeaders: List<Config.GeoHeader>,
    private val geoApi: GeoApi = GeoApi(),
) {
    private val logger = CXLogger.forComponent("GeoService")

    /**
     * Fetches geo data from the endpoint and processes it.
     *
     * @return GeoData with processed info, raw headers, and hashed IP, or GeoData.EMPTY on failure
     */
    suspend fun fetchAndProcessGeo(): GeoData {
        val result = geoApi.fetchGeoHeaders(geoEndpointUrl)

        val processed = when (result) {
            is CXResult.Success -> CXResult.Success(processGeoHeaders(result.value))
            is CXResult.Failure -> result
        }
        // A failed fetch collapses to GeoData.EMPTY instead of propagating the failure, so this
        // never returns null.
        return processed.successOrNull() ?: GeoData.EMPTY
    }

    /**
     * Processes raw geo headers into GeoData.
     */
    private fun processGeoHeaders(rawHeaders: Map<String, String>): GeoData {
        val processedGeoInfo = mapGeoHeaders(rawHeaders)
        // Both values are derived independently from the same raw map, so a missing forwarded-for
        // header leaves the hash null without affecting the mapped fields.
        val hashedGeoIp = extractAndHashGeoIp(rawHeaders)

        logger.i("Mapped ${processedGeoInfo.size} geo headers: $processedGeoInfo")
        logger.i("Geo IP hash: ${hashedGeoIp ?: "(none)"}")

        return GeoData(
            processedGeoInfo = processedGeoInfo,
            rawHeaders = rawHeaders,
            hashedGeoIp = hashedGeoIp,
        )
    }

    /**
     * Maps raw headers to processed geoInfo format.
     */
    private fun mapGeoHeaders(rawHeaders: Map<String, String>): Map<String, String> {
        // Config entries whose source header is absent are dropped. If two entries share a target,
        // toMap keeps the later entry's value.
        return geoHeaders.mapNotNull { header ->
            rawHeaders[header.source]?.let { value ->
                header.target to value
            }
        }.toMap()
    }

    /**
     * Extracts x-amzn-remapped-x-forwarded-for, normalizes it, and returns its hash.
     */
    private fun extractAndHashGeoIp(rawHeaders: Map<String, String>): String? {
        // Map lookup is case-sensitive, so a header stored under different casing yields no hash.
        val forwardedFor = rawHeaders["x-amzn-remapped-x-forwarded-for"]
        return forwardedFor?.normalizeAndHash()
    }
}
