/*
 * Tests executeWithRetry against a loopback HttpServer that answers each request with the next
 * queued status code, or 200 once the queue is empty, and counts the requests. Each case checks
 * both the code returned and how many attempts were made under the RetryStrategy given.
 */
package io.cloudx.sdk.internal.httpclient

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetryTest {

    private val statuses = ConcurrentLinkedQueue<Int>()
    /**
     * Incremented on the server's thread and read only after runBlocking has returned.
     */
    private var calls = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            calls++
            exchange.sendResponseHeaders(statuses.poll() ?: 200, -1)
            exchange.close()
        }
        start()
    }
    private val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/").build()

    @After
    fun tearDown() = server.stop(0)

    /**
     * Queues the answers for this call, runs it to completion, and closes the response through use
     * after reading its code.
     */
    private fun call(vararg answers: Int, retry: RetryStrategy): Int {
        statuses.addAll(answers.toList())
        return runBlocking { OkHttpClient().executeWithRetry(request, retry).use { it.code } }
    }

    @Test
    fun retriesServerErrorsAndTooManyRequestsUpToMaxAttempts() {
        // 503 and 429 are retried and the third attempt gets the default 200, so 3 requests are
        // made.
        assertEquals(200, call(503, 429, retry = RetryStrategy.Constant(maxAttempts = 3, delayMs = 0)))
        assertEquals(3, calls)
        calls = 0
        // the last attempt's answer is returned as it is
        assertEquals(500, call(500, 500, 200, retry = RetryStrategy.Exponential(maxAttempts = 2, baseDelayMs = 1)))
        // maxAttempts = 2 stops after the second 500, leaving the queued 200 unused.
        assertEquals(2, calls)
    }

    @Test
    fun clientErrorsAreNotRetried() {
        assertEquals(404, call(404, retry = RetryStrategy.Constant(maxAttempts = 3, delayMs = 0)))
        // A 404 is returned on the first attempt with no retry, even though up to 3 attempts are
        // allowed.
        assertEquals(1, calls)
    }
}
