package io.cloudx.sdk

import io.cloudx.sdk.internal.util.CXResult

/**
 * An SDK error: its [code], a [message] (the code's description unless one is given) and an
 * optional [cause].
 */
class CloudXError(
    val code: CloudXErrorCode,
    val message: String = code.description,
    val cause: Throwable? = null,
) {
    val formattedMessage: String
        get() = "${code.name} (${code.code}): $message"

    override fun toString(): String = formattedMessage
}

fun CloudXErrorCode.toCloudXError(desc: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, desc ?: description, cause)

fun CloudXErrorCode.toFailure(desc: String? = null, cause: Throwable? = null): CXResult.Failure =
    CXResult.Failure(toCloudXError(desc, cause))

fun Throwable.toCloudXError(): CloudXError =
    CloudXErrorCode.INTERNAL_ERROR.toCloudXError(message ?: toString(), this)
