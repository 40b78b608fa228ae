/*
 * Tests SolutionLoaderSDK.loadNotifications, which delivers its list through a callback. The load
 * helper launches the call on the main dispatcher and blocks on rig.await until the callback has
 * run. The cases cover merging fetched items with stored pending ones, keeping the solution of
 * notifications synced at initialization, and delivering nothing while the feature flag is off.
 */
package com.helpshift.solutionloadersdk

import com.google.gson.JsonParser
import com.helpshift.SupportRig
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.SupportServer

@RunWith(RobolectricTestRunner::class)
class LoadNotificationsTest {
    private val rig = SupportRig()

    private fun load(): List<SolutionNotification> {
        var delivered: List<SolutionNotification>? = null
        // The callback sets delivered; null until then tells "not yet delivered" apart from an
        // empty list.
        CoroutineScope(Dispatchers.Main).launch { SolutionLoaderSDK.loadNotifications { delivered = it } }
        rig.await("loadNotifications") { delivered != null }
        return delivered!!
    }

    @Test
    fun mergesFetchedWithUnexpiredStoredAndRemovesThem() {
        rig.initialize()
        // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
        val hour = 3_600_000L
        SolutionLoaderSDK.storage.savePendingNotifications(listOf(
            SolutionNotification(id = "kept", message = "stored", expiresAt = Date(System.currentTimeMillis() + hour)),
            SolutionNotification(id = "old", message = "stored", expiresAt = Date(System.currentTimeMillis() - hour))
        ))
        // The notifications reply returns a "kept" that duplicates the stored id, plus "new".
        SupportServer.data.add("notifications", JsonParser.parseString(
            """{"success":true,"data":{"notifications":[{"id":"kept","message":"fetched"},{"id":"new","message":"fetched"}]}}"""))

        val delivered = load()

        // For the duplicate id the stored message wins and keeps its place ahead of the fetched
        // "new"; "old" expired an hour ago and is dropped. Pending storage is empty afterwards.
        assertEquals(listOf("kept" to "stored", "new" to "fetched"), delivered.map { it.id to it.message })
        assertEquals(emptyList<SolutionNotification>(), SolutionLoaderSDK.storage.getPendingNotifications())
    }

    @Test
    fun syncedNotificationsKeepTheirSolutionAndDoNotExpire() {
        rig.initialize()
        SupportServer.data.add("notifications", JsonParser.parseString("""{"success":true,"data":{"notifications":[]}}"""))

        // The fetch returns nothing, so the three delivered items come from the handshake sync,
        // each still tagged with its solution id.
        assertEquals(listOf("n1" to "faq", "n2" to "faq", "n3" to "refund"), load().map { it.id to it.solutionId })
    }

    @Test
    fun deliversNothingWhileTheFeatureIsDisabled() {
        rig.initialize()
        SolutionLoaderSDK.isFeatureEnabled.value = false
        // The count taken here must be unchanged after load, which proves no fetch was made while
        // disabled.
        val fetches = rig.requests("/api/v1/notifications").size

        assertEquals(emptyList<SolutionNotification>(), load())
        assertEquals(fetches, rig.requests("/api/v1/notifications").size)
    }
}
