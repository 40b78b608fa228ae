/*
 * Keeps one process-wide buffer of log entries for telemetry. configure runs once per handshake:
 * it decides whether this session is sampled and, if so, starts a loop in the given scope that
 * flushes every batch_interval_ms. record adds an entry under the list's lock and launches an
 * extra flush once batch_size entries are waiting. Until configure samples the session, record
 * drops every entry.
 */
package com.helpshift.solutionloadersdk.core

import com.helpshift.solutionloadersdk.SolutionLoaderSDK
import com.helpshift.solutionloadersdk.TelemetryConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Collects log entries at or above the configured level when this session is sampled, and sends
 * them to the server in batches: when batch_size entries are waiting, and every batch_interval_ms.
 */
class TelemetryManager private constructor() {
    companion object {
        val instance = TelemetryManager()
    }

    /** Decided once per handshake: enabled and a draw under sampling_rate. */
    @Volatile
    var isSampled: Boolean = false
        private set

    private var config = TelemetryConfig()
    private var scope: CoroutineScope? = null
    private var flushJob: Job? = null
    private val events = mutableListOf<Map<String, Any?>>()

    internal fun configure(config: TelemetryConfig, scope: CoroutineScope) {
        this.config = config
        this.scope = scope
        // nextDouble draws from [0, 1), so a sampling_rate of 0.25 samples about one session in
        // four, 0 samples none, and 1 samples every enabled session.
        isSampled = config.enabled && Random.nextDouble() < config.sampling_rate
        // Cancelling the previous handshake's loop keeps a single flush loop running.
        flushJob?.cancel()
        if (isSampled) {
            flushJob = scope.launch {
                while (isActive) {
                    delay(config.batch_interval_ms.toLong())
                    flush()
                }
            }
        }
    }

    fun record(level: Int, category: LogCategory, message: String) {
        // Levels are android.util.Log priorities: with a configured level of 5, ERROR (6) is kept
        // and INFO (4) is dropped.
        if (!isSampled || level < config.level) return
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        val full = synchronized(events) {
            events.add(mapOf("time" to time, "level" to level, "category" to category.name, "message" to message))
            events.size >= config.batch_size
        }
        if (full) scope?.launch { flush() }
    }

    private suspend fun flush() {
        val batch = synchronized(events) { events.toList().also { events.clear() } }
        if (batch.isNotEmpty()) SolutionLoaderSDK.api.flushTelemetry(batch)
    }
}
