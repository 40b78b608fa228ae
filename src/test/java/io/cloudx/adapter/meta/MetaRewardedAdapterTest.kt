/*
 * Tests the rewarded adapter resolved for network "meta" against one Events recorder. A show
 * before load must fail as not ready, a load followed by show must give the full sequence ending
 * in hide, and a second show must fail as expired. Two more loads, one with empty markup and one
 * with no placement_id, must each end in exactly one error.
 */
package io.cloudx.adapter.meta

import io.cloudx.adapter.Events
import io.cloudx.adapter.activity
import io.cloudx.adapter.contextProvider
import io.cloudx.adapter.extras
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.resolveAdapters
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetaRewardedAdapterTest {
    private val network = AdNetwork("meta")
    private val adapters = resolveAdapters(network)
    private val placement = extras("placement_id" to "meta-placement")

    @Test
    fun rewardedLoadsAndShowsOnceWithOneHide() {
        val activity = activity()
        val events = Events()
        adapters.rewardedAds.getValue(network).create(contextProvider, "rewarded-unit", "<bid/>", placement, CloudXReward(), events).run {
            show(activity)
            // idleMain after load and after show lets the callbacks posted to the main looper
            // arrive before the next step.
            load(); idleMain(); show(activity); idleMain()
            // A shown ad is invalidated.
            show(activity)
        }
        assertEquals(
            listOf("error ADAPTER_AD_NOT_READY", "load", "show", "impression", "click", "reward", "hide", "error ADAPTER_AD_EXPIRED"),
            events.names,
        )

        val empty = Events()
        // Both loads share the same Events, so after idleMain the list holds exactly one error for
        // each of them.
        adapters.rewardedAds.getValue(network).create(contextProvider, "rewarded-unit", "", placement, CloudXReward(), empty).load()
        adapters.rewardedAds.getValue(network).create(contextProvider, "rewarded-unit", "<bid/>", extras(), CloudXReward(), empty).load()
        idleMain()
        assertEquals(listOf("error ADAPTER_INVALID_SERVER_EXTRAS", "error ADAPTER_NO_FILL"), empty.names)
    }
}
