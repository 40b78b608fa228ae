package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private val logger = CXLogger.forComponent("HttpRetry")

/**
 * Executes an HTTP call with retry logic based on [retry].
 *
 * @receiver OkHttp client
 * @param request HTTP request to execute
 * @param retry Retry configuration (defaults to no retry)
 * @param timeoutMs Optional call timeout in milliseconds. When set, applies an
 *        OkHttp call timeout that also covers reading/writing of response bodies.
 * @return Response (caller must close)
 * @throws IOException if all retries fail with IO exceptions
 */
suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null
): Response = withIOContext {
    var lastException: IOException? = null
    var attempt = 0

    // maxAttempts is the total number of calls, so 3 means the first call plus up to two retries.
    while (attempt < retry.maxAttempts) {
        // On the last attempt a retryable status code is returned to the caller instead of
        // retried.
        val isLastAttempt = (attempt == retry.maxAttempts - 1)

        try {
            val response = executeCall(request, timeoutMs)

            if (shouldRetry(response.code) && !isLastAttempt) {
                val statusCode = response.code
                val retryAfterMs = parseRetryAfter(response)
                // Closed before waiting so its connection is released; only the returned response
                // is left for the caller to close.
                response.close()
                delayBeforeRetry(retry, attempt, responseCode = statusCode, retryAfterMs = retryAfterMs)
                attempt++
                continue
            }

            return@withIOContext response
        } catch (e: InterruptedIOException) {
            // Call timeout or cancellation — re-throw immediately, never retry
            throw e
        } catch (e: IOException) {
            lastException = e
            if (!isLastAttempt) {
                delayBeforeRetry(retry, attempt)
            }
            attempt++
        }
    }

    // All retries exhausted — log final failure
    if (retry.maxAttempts > 1) {
        logger.w("Request failed after ${retry.maxAttempts} attempts")
    }
    throw lastException!!
}

private fun OkHttpClient.executeCall(request: Request, timeoutMs: Long?): Response {
    val call = newCall(request)
    // Without timeoutMs the client's own call timeout applies.
    timeoutMs?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
    return call.execute()
}

private suspend fun delayBeforeRetry(retry: RetryStrategy, attempt: Int, responseCode: Int? = null, retryAfterMs: Long? = null) {
    val delayMs = calculateDelay(retry, attempt, retryAfterMs = retryAfterMs)
    val reason = responseCode?.let { "HTTP $it" } ?: "error"
    // attempt + 2 is the 1-based number of the next attempt: after index 0 fails with maxAttempts
    // 3, this logs "Attempt 2/3".
    logger.d("Attempt ${attempt + 2}/${retry.maxAttempts} after $reason, waiting ${delayMs}ms")
    delay(delayMs)
}

/**
 * Calculates the delay before the next retry attempt.
 *
 * @param retry The retry strategy
 * @param attempt Current attempt index (0-based)
 * @param retryAfterMs Server-requested delay from Retry-After header (takes priority)
 * @return Total delay in milliseconds (base delay + jitter)
 */
private fun calculateDelay(retry: RetryStrategy, attempt: Int, retryAfterMs: Long? = null): Long {
    // Retry-After replaces the strategy's delay entirely, with no jitter, even for None.
    if (retryAfterMs != null) return retryAfterMs

    return when (retry) {
        is RetryStrategy.None -> 0L
        is RetryStrategy.Constant -> {
            // nextLong(n) yields 0 until n - 1, so randomizationMs 200 adds 0–199 ms.
            val jitter = if (retry.randomizationMs > 0) Random.nextLong(retry.randomizationMs) else 0L
            retry.delayMs + jitter
        }
        is RetryStrategy.Exponential -> {
            // Example: baseDelayMs 100 at attempt 3 gives 100 × 2³ = 800, then capped at
            // maxDelayMs.
            val base = min(
                retry.baseDelayMs * 2.0.pow(attempt.toDouble()).toLong(),
                retry.maxDelayMs
            )
            // Up to a tenth of base: base 800 adds 0–80 ms, because nextLong(81) excludes 81.
            val jitter = Random.nextLong(base / EXPONENTIAL_JITTER_DIVISOR + 1)
            base + jitter
        }
    }
}

/**
 * Parses the `Retry-After` header. Only supports numeric seconds (e.g., "Retry-After: 5").
 * HTTP-date format is not supported; unparseable values are ignored.
 */
private fun parseRetryAfter(response: Response): Long? {
    val headerValue = response.header("Retry-After") ?: return null

    // Seconds become ms, capped at 30 s: "5" gives 5000 and "120" gives 30000.
    val delayMs = headerValue.toLongOrNull()?.let { seconds ->
        (seconds * 1000).coerceAtMost(MAX_RETRY_AFTER_MS)
    }

    if (delayMs != null) {
        logger.d("Using Retry-After header: ${headerValue}s")
    } else {
        logger.d("Ignoring unparseable Retry-After: $headerValue")
    }

    return delayMs
}

private fun shouldRetry(statusCode: Int): Boolean {
    // 5xx, 429 and 408 are retried. Other 4xx codes are returned at once.
    return statusCode in 500..599 ||
            statusCode == 429 ||
            statusCode == 408
}

private const val MAX_RETRY_AFTER_MS = 30_000L
private const val EXPONENTIAL_JITTER_DIVISOR = 10

/**
 * How [executeWithRetry] retries: [maxAttempts] calls at most, waiting between them as each kind
 * says.
 */
sealed class RetryStrategy(val maxAttempts: Int) {
    object None : RetryStrategy(1)

    class Constant(
        maxAttempts: Int,
        val delayMs: Long = 1_000L,
        val randomizationMs: Long = 0L,
    ) : RetryStrategy(maxAttempts)

    class Exponential(
        maxAttempts: Int,
        val baseDelayMs: Long = 1_000L,
        val maxDelayMs: Long = 30_000L,
    ) : RetryStrategy(maxAttempts)
}
