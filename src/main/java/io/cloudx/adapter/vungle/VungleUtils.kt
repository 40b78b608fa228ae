/*
 * Reads Vungle keys from server extras and converts a VungleError into a CloudXError whose message
 * keeps Vungle's code and text.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun Bundle.getVungleAppId(): String? {
    return getString("appId")
}

internal fun Bundle.getVunglePlacementId(): String? {
    return getString("placement_id")
}

/**
 * Vungle's no-serve answer is a no-fill; every other code maps to ADAPTER_INTERNAL_ERROR.
 */
internal fun VungleError.toCloudXError(): CloudXError {
    val errorCode: CloudXErrorCode = when (code) {
        VungleError.NO_SERVE -> CloudXErrorCode.ADAPTER_NO_FILL
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // For example, a NO_SERVE error formats as "ADAPTER_NO_FILL (304): [Vungle] code=…, message=…"
    // with Vungle's own values filled in.
    return errorCode.toCloudXError("[Vungle] code=$code, message=$errorMessage")
}
