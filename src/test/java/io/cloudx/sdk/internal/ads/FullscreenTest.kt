/*
 * Exercises interstitial and rewarded ads through JniBridge: load, readiness, show, and the
 * callbacks the testnet adapter fires when the test triggers them through TestNetwork.last.
 * Results are checked against the recorded listener calls, the revenue reported for each bid
 * price, and the events and win/loss posts reaching AdServer. The last test edits the server's
 * data file so that the top interstitial bid fails to load, then checks that the next bid is shown
 * and the failure is reported.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import io.cloudx.adapter.testnet.TestNetwork
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.ads.AdTestSupport.calls
import io.cloudx.sdk.internal.ads.AdTestSupport.events
import io.cloudx.sdk.internal.ads.AdTestSupport.proxy
import io.cloudx.sdk.internal.ads.AdTestSupport.waitUntil
import io.cloudx.sdk.internal.jni_bridge.JniBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.AdServer

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {

    private lateinit var activity: Activity
    private val revenue = proxy(CloudXAdRevenueListener::class.java, "revenue")

    @Before
    fun setUp() {
        AdTestSupport.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = AdTestSupport.stop()

    @Test
    fun interstitialLoadsShowsOnceAndIsDestroyed() {
        val imps = events("imp")
        JniBridge.loadInterstitial("dice-interstitial", proxy(CloudXInterstitialListener::class.java, "inter"), revenue)
        waitUntil { "inter.onAdLoaded(dice-interstitial)" in calls }
        assertTrue(JniBridge.isInterstitialReady("dice-interstitial"))

        JniBridge.showInterstitial(activity, "dice-interstitial", "level-end", null)
        // Revenue and the impression event arrive after the show call, not during it, so both are
        // waited for.
        waitUntil { "revenue.onAdRevenuePaid(dice-interstitial, testnet, 0.004)" in calls && events("imp") > imps }
        assertTrue("inter.onAdDisplayed(dice-interstitial)" in calls)
        // Showing consumes the loaded ad, so a second show fails at once with
        // ADAPTER_AD_NOT_READY; that failure is asserted as the last call without any wait.
        assertFalse(JniBridge.isInterstitialReady("dice-interstitial"))
        (TestNetwork.last as CloudXInterstitialAdapterListener).run { onClick(); onHide() }
        waitUntil { "inter.onAdHidden(dice-interstitial)" in calls && events("click") > 0 }
        assertTrue("inter.onAdClicked(dice-interstitial)" in calls)

        JniBridge.showInterstitial(activity, "dice-interstitial", null, null)
        assertTrue(calls.last().startsWith("inter.onAdDisplayFailed(dice-interstitial, ADAPTER_AD_NOT_READY"))

        JniBridge.destroyInterstitial("dice-interstitial")
        // After destroy, the same ad unit loads again under a new listener, and
        // destroyAllInterstitials makes it not ready again.
        JniBridge.loadInterstitial("dice-interstitial", proxy(CloudXInterstitialListener::class.java, "again"), revenue)
        waitUntil { JniBridge.isInterstitialReady("dice-interstitial") }
        JniBridge.destroyAllInterstitials()
        assertFalse(JniBridge.isInterstitialReady("dice-interstitial"))
    }

    @Test
    fun rewardedRewardsTheUserAndReportsIt() {
        JniBridge.loadRewarded("dice-rewarded", proxy(CloudXRewardedListener::class.java, "rewarded"), revenue)
        waitUntil { JniBridge.isRewardedReady("dice-rewarded") }
        JniBridge.showRewarded(activity, "dice-rewarded", null, null)
        waitUntil { "rewarded.onAdDisplayed(dice-rewarded)" in calls }
        (TestNetwork.last as CloudXRewardedAdapterListener).run { onUserRewarded(CloudXReward()); onHide() }
        waitUntil { "rewarded.onAdHidden(dice-rewarded)" in calls && AdServer.received("/winloss").any { "reward_earned" in it } }
        assertTrue(calls.any { it.startsWith("rewarded.onUserRewarded(dice-rewarded") })
        assertTrue("revenue.onAdRevenuePaid(dice-rewarded, testnet, 0.0065)" in calls)
        JniBridge.destroyAllRewarded()
        assertFalse(JniBridge.isRewardedReady("dice-rewarded"))
    }

    @Test
    fun aBidThatFailsToLoadGivesWayToTheNextAndIsReportedLost() {
        // The server is stopped before the edit so that restarting it reads the changed file,
        // whose path AdTestSupport.start stored in the adserver.data property.
        AdServer.stop()
        val data = System.getProperty("adserver.data")!!
        // The bid whose markup becomes "nofill" fails to load in the test adapter.
        java.io.File(data).writeText(java.io.File(data).readText().replace("<vungle interstitial: dice>", "nofill"))
        AdServer.start()
        JniBridge.loadInterstitial("dice-interstitial", proxy(CloudXInterstitialListener::class.java, "inter"), revenue)
        waitUntil { JniBridge.isInterstitialReady("dice-interstitial") }
        JniBridge.showInterstitial(activity, "dice-interstitial", null, null)
        waitUntil { "revenue.onAdRevenuePaid(dice-interstitial, testnet, 0.0032)" in calls }
        // shownMarkup keeps the bid markup as served, so the ad on screen is identified by its
        // markup even though every seat was renamed to testnet. The 0.0032 revenue belongs to that
        // bid.
        assertEquals("<inmobi interstitial: dice>", TestNetwork.shownMarkup.last())
        // The failed bid is reported to /winloss as load_failed with errorCode 304.
        waitUntil { AdServer.received("/winloss").any { "\"event\":\"load_failed\"" in it && "\"errorCode\":304" in it } }
        JniBridge.destroyInterstitial("dice-interstitial")
    }
}
