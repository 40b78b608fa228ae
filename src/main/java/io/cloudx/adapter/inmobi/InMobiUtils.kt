/*
 * Reads adapter settings out of server-supplied Bundles, builds the extras map sent with InMobi
 * requests, and turns InMobi load failures into CloudX errors. getInMobiExtras reads the partner
 * name that Initializer stores during initialize(), so a map built before that call has no "tp"
 * entry.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle

import com.inmobi.ads.InMobiAdRequestStatus

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Each call builds a new map. "tp-ver" is always set. "tp" is added only when partnerName is
 * non-null and non-empty. For example, a partnerName of "" gives a map that holds only "tp-ver".
 */
internal fun getInMobiExtras(): MutableMap<String, String> {
    return mutableMapOf<String, String>().apply {
        Initializer.partnerName?.let { if (it.isNotEmpty()) put("tp", it) }

        put("tp-ver", AdapterVersionName)
    }
}

internal fun Bundle.getInMobiAccountId(): String? {
    return getString("accountId")
}

/**
 * Reads the same "tp" key that getInMobiExtras writes. Initializer stores the result, including
 * null when the key is missing.
 */
internal fun Bundle.getInMobiPartnerName(): String? {
    return getString("tp")
}

internal fun Bundle.getInMobiPlacementIds(): List<String>? {
    return getStringArrayList("placementIds")
}

/**
 * The id arrives as a string and is parsed to Long. A missing key or non-numeric text such as
 * "12ab" yields null, not an exception.
 */
internal fun Bundle.getInMobiPlacementId(): Long? {
    return getString("placement_id")?.toLongOrNull()
}

/**
 * Several InMobi status codes fold into one CloudX category. The raw status code and message go
 * into the error text, so the detail lost by this grouping can still be read.
 */
internal fun InMobiAdRequestStatus.convertToCloudXError(): CloudXError {
    val code: CloudXErrorCode = when (statusCode) {
        InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        // NO_ERROR should not reach a failure path, so it is treated as an internal error.
        InMobiAdRequestStatus.StatusCode.NO_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.SERVER_ERROR -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        InMobiAdRequestStatus.StatusCode.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL
        InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> CloudXErrorCode.ADAPTER_TIMEOUT
        InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.AD_ACTIVE -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.REQUEST_PENDING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        InMobiAdRequestStatus.StatusCode.LOW_MEMORY -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    return code.toCloudXError("[InMobi] code=${statusCode}, message=${message}")
}
