/*
 * Decodes base64url GPP section payloads for US-CA and US-National into GppConsent by reading
 * two-bit opt-out fields at fixed bit offsets. Any exception while decoding is logged and yields
 * null.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ComponentLogger

internal class UsPrivacyDecoder {

    fun decodeUsCa(payload: String): GppConsent? = try {
        val bits = BitStringUtils.base64UrlToBits(payload)
        // Fields beyond the end of the bit string come back as null and pass through unchanged.
        val saleOptOut = readOptOut(bits, US_CA_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
        val sharingOptOut = readOptOut(bits, US_CA_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
        GppConsent(ccpaSaleOptOut = saleOptOut, ccpaSharingOptOut = sharingOptOut)
    } catch (e: Exception) {
        logger.e("US-CA decode failed", e)
        null
    }

    fun decodeUsNational(payload: String): GppConsent? = try {
        val bits = BitStringUtils.base64UrlToBits(payload)
        val saleOptOut = readOptOut(bits, US_NATIONAL_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
        val sharingOptOut = readOptOut(bits, US_NATIONAL_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
        val targetedOptOut = readOptOut(bits, US_NATIONAL_TARGETED_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
        GppConsent(
            ccpaSaleOptOut = saleOptOut ?: 0,
            ccpaSharingOptOut = sharingOptOut ?: targetedOptOut,
        )
    } catch (e: Exception) {
        logger.e("US-National decode failed", e)
        null
    }

    private fun readOptOut(bits: String, offset: Int, length: Int): Int? {
        // Returns null when the field would run past the bits or the slice is not binary digits;
        // for example, bits "10" at offset 12 read as 2.
        if (offset + length > bits.length) return null
        return bits.substring(offset, offset + length).toIntOrNull(2)
    }

    private val logger: ComponentLogger = CXLogger.forComponent("UsPrivacyDecoder")

    companion object {
        private const val US_CA_SALE_OPT_OUT_OFFSET = 12
        private const val US_CA_SHARING_OPT_OUT_OFFSET = 14
        private const val US_NATIONAL_SALE_OPT_OUT_OFFSET = 18
        private const val US_NATIONAL_SHARING_OPT_OUT_OFFSET = 20
        private const val US_NATIONAL_TARGETED_OPT_OUT_OFFSET = 22
        private const val US_PRIVACY_OPT_OUT_LENGTH = 2
    }

}
