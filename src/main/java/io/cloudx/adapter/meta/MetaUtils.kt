/*
 * Reads the Meta placement id from server extras and turns a Meta AdError into a CloudXError,
 * mapping no-fill, network and server codes to their adapter counterparts.
 */
package io.cloudx.adapter.meta

import android.os.Bundle
import com.facebook.ads.AdError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun Bundle.getMetaPlacementId(): String? {
    return getString("placement_id")
}

/**
 * A null error, like any code not listed, maps to ADAPTER_INTERNAL_ERROR.
 */
internal fun AdError?.toCloudXError(): CloudXError {
    val code: CloudXErrorCode = when (this?.errorCode) {
        AdError.NO_FILL_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_FILL
        AdError.NETWORK_ERROR_CODE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        AdError.SERVER_ERROR_CODE -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // A null error gives ADAPTER_INTERNAL_ERROR with the message "[Meta] code=null, message=null",
    // formatted as "ADAPTER_INTERNAL_ERROR (312): [Meta] code=null, message=null".
    return code.toCloudXError("[Meta] code=${this?.errorCode}, message=${this?.errorMessage}")
}
