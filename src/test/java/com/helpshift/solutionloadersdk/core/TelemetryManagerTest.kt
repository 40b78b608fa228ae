/*
 * Tests telemetry batching: each test writes a telemetry config with a given sampling rate into
 * the handshake before initialize, then inspects the requests sent to /api/v1/telemetry. A rate of
 * 1.0 must produce a batch containing a known log line, and 0.0 must produce no request at all.
 */
package com.helpshift.solutionloadersdk.core

import com.google.gson.JsonParser
import com.helpshift.SupportRig
import com.helpshift.solutionloadersdk.SolutionLoaderSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.SupportServer

@RunWith(RobolectricTestRunner::class)
class TelemetryManagerTest {
    private val rig = SupportRig()

    /**
     * Rate 1.0 samples every device and 0.0 none; batches hold 2 entries or go out after 60,000
     * ms, at level 4.
     */
    private fun telemetry(samplingRate: Double) {
        SupportServer.data.getAsJsonObject("handshake").getAsJsonObject("data").getAsJsonObject("config").add("telemetry",
            JsonParser.parseString("""{"enabled":true,"level":4,"sampling_rate":$samplingRate,"batch_interval_ms":60000,"batch_size":2}"""))
    }

    @Test
    fun batchesLogEntriesToTheServerWhenSampled() {
        telemetry(1.0)
        rig.initialize()

        // Entries of earlier tests may share a batch: the manager is process-wide.
        rig.await("telemetry batch") { rig.requests("/api/v1/telemetry").any { it.contains("Synced 3 notifications to local storage.") } }
        // Besides the request, the manager itself must report that this device was sampled.
        assertTrue(TelemetryManager.instance.isSampled)
    }

    @Test
    fun sendsNothingWhenNotSampled() {
        telemetry(0.0)
        rig.initialize()
        // Both calls produce log entries: one for an id that is not authorized and one for faq.
        // The 300 ms wait gives them time to be batched if sampling were on.
        SolutionLoaderSDK.showSolution("unknown")
        SolutionLoaderSDK.showSolution("faq")
        rig.host.waitFor(300)

        assertEquals(emptyList<String>(), rig.requests("/api/v1/telemetry"))
    }
}
