package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

/**
 * A two-case result: Success carries a value and Failure carries a CloudXError, with helpers that
 * unwrap either side.
 */
sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    /**
     * Throws on Failure and passes on the error's cause.
     */
    fun requireSuccess(): T = when (this) {
        is Success -> value
        is Failure -> throw IllegalStateException("Expected success: ${error.formattedMessage}", error.cause)
    }

    fun successOrNull(): T? = (this as? Success)?.value

    fun failureOrNull(): CloudXError? = (this as? Failure)?.error
}

fun <T> toSuccess(value: T): CXResult.Success<T> = CXResult.Success(value)
