package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()
}

fun <T> toSuccess(value: T): CXResult.Success<T> = CXResult.Success(value)

fun <T> CXResult<T>.requireSuccess(): T = when (this) {
    is CXResult.Success -> value
    is CXResult.Failure -> throw IllegalStateException("Expected success: ${error.formattedMessage}", error.cause)
}

fun <T> CXResult<T>.successOrNull(): T? = (this as? CXResult.Success)?.value

fun CXResult<*>.failureOrNull(): CloudXError? = (this as? CXResult.Failure)?.error
