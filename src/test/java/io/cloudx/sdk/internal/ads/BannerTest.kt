/*
 * Drives banner and MREC ads end to end through JniBridge, the calls Unity makes, against the
 * AdServer that AdTestSupport starts, with the testnet adapter answering every bid. setUp starts
 * the SDK and builds a fresh Activity, and tearDown destroys the two ad views that most tests
 * create before it stops the server. Listener calls are read back as strings from
 * AdTestSupport.calls. Server traffic is read from bidRequests and events, so a test takes a count
 * first and then waits for it to grow.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.cloudx.adapter.testnet.TestNetwork
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.ads.AdTestSupport.adView
import io.cloudx.sdk.internal.ads.AdTestSupport.bidRequests
import io.cloudx.sdk.internal.ads.AdTestSupport.calls
import io.cloudx.sdk.internal.ads.AdTestSupport.events
import io.cloudx.sdk.internal.ads.AdTestSupport.proxy
import io.cloudx.sdk.internal.ads.AdTestSupport.waitFor
import io.cloudx.sdk.internal.ads.AdTestSupport.waitUntil
import io.cloudx.sdk.internal.jni_bridge.JniBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    private lateinit var activity: Activity
    /**
     * The proxy name becomes the prefix of every recorded call, so the asserted strings below such
     * as "banner.onAdLoaded(dice-banner)" depend on it.
     */
    private val listener = proxy(CloudXAdViewListener::class.java, "banner")
    private val revenue = proxy(CloudXAdRevenueListener::class.java, "revenue")

    @Before
    fun setUp() {
        AdTestSupport.start()
        // setup() takes the Activity through create, start and resume, so it has a window and
        // decor view that an ad view can be attached to.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Views are kept per ad unit id, and destroying both ids here means the next test finds
        // neither one still registered.
        JniBridge.destroyBanner("dice-banner")
        JniBridge.destroyMrec("dice-mrec")
        AdTestSupport.stop()
    }

    /**
     * Matches on the tagid of the first imp in each bid request received, so the result is a
     * running total that callers compare with an earlier count.
     */
    private fun requestsFor(adUnitId: String) =
        bidRequests().count { it.getJSONArray("imp").getJSONObject(0).getString("tagid") == adUnitId }

    @Test
    fun bannerAndMrecLoadDisplayAndReportClickAndRevenue() {
        // Both counts are taken before the banner exists, and the waits below look only for growth
        // past them.
        val imps = events("imp")
        val clicks = events("click")
        JniBridge.createBanner(activity, "dice-banner", "BottomCenter", listener, revenue)
        waitUntil { "banner.onAdDisplayed(dice-banner)" in calls }
        assertTrue("banner.onAdLoaded(dice-banner)" in calls)
        assertTrue("revenue.onAdRevenuePaid(dice-banner, testnet, 0.00125)" in calls)
        // The impression event reaches the server after onAdDisplayed, so it is waited for rather
        // than asserted.
        waitUntil { events("imp") > imps }

        // With 300 ms refreshes, a refresh could replace the shown ad; stopping refresh first
        // keeps TestNetwork.last on the adapter listener of the banner that is on screen when
        // onClick fires.
        JniBridge.stopBannerAutoRefresh("dice-banner")
        (TestNetwork.last as CloudXAdViewAdapterListener).onClick()
        waitUntil { "banner.onAdClicked(dice-banner)" in calls && events("click") > clicks }

        // adView reads the manager's adViewMap by reflection, and the loaded ad sits in the view
        // as its single child.
        val view = adView(false, "dice-banner")!!
        assertEquals(1, view.childCount)
        // Hiding and showing only change visibility. Destroying removes the map entry and empties
        // the view, which is why the view was captured beforehand.
        JniBridge.hideBanner("dice-banner")
        assertEquals(View.GONE, view.visibility)
        JniBridge.showBanner("dice-banner")
        assertEquals(View.VISIBLE, view.visibility)
        JniBridge.destroyBanner("dice-banner")
        assertNull(adView(false, "dice-banner"))
        assertEquals(0, view.childCount)

        // The revenue proxy is shared, so revenue lines are told apart by the ad unit id and the
        // price in their arguments.
        JniBridge.createMrec(activity, "dice-mrec", "Centered", proxy(CloudXAdViewListener::class.java, "mrec"), revenue)
        waitUntil { "mrec.onAdDisplayed(dice-mrec)" in calls }
        assertTrue("revenue.onAdRevenuePaid(dice-mrec, testnet, 0.0015)" in calls)
    }

    @Test
    fun adViewIsPlacedAtEachPosition() {
        // These are the gravities expected for each position name, using START/END rather than
        // LEFT/RIGHT for the sides.
        val gravities = mapOf(
            "TopLeft" to (Gravity.TOP or Gravity.START), "TopCenter" to (Gravity.TOP or Gravity.CENTER_HORIZONTAL),
            "TopRight" to (Gravity.TOP or Gravity.END), "CenterLeft" to (Gravity.CENTER_VERTICAL or Gravity.START),
            "Centered" to Gravity.CENTER, "CenterRight" to (Gravity.CENTER_VERTICAL or Gravity.END),
            "BottomLeft" to (Gravity.BOTTOM or Gravity.START), "BottomCenter" to (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
            "BottomRight" to (Gravity.BOTTOM or Gravity.END),
        )
        // Every position reuses one ad unit id, so each create must re-place the existing view.
        // Only its layout params are checked, with no load awaited.
        gravities.forEach { (position, gravity) ->
            JniBridge.createBanner(activity, "dice-banner", position, listener, revenue)
            assertEquals(position, gravity, (adView(false, "dice-banner")!!.layoutParams as FrameLayout.LayoutParams).gravity)
        }
    }

    @Test
    fun adViewMovesToTheActivityOfTheLatestCreate() {
        JniBridge.createBanner(activity, "dice-banner", "TopCenter", listener, revenue)
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        JniBridge.createBanner(next, "dice-banner", "TopCenter", listener, revenue)
        // The view's rootView is the new Activity's decor view, which shows that the second create
        // moved it out of the first Activity.
        assertSame(next.window.decorView, adView(false, "dice-banner")!!.rootView)
    }

    @Test
    fun refreshesWhileShownAndLoadsByHandOnlyWithRefreshStopped() {
        JniBridge.createBanner(activity, "dice-banner", "TopCenter", listener, revenue)
        // At a 300 ms refresh rate, three requests show that auto refresh is running while the
        // banner is shown.
        waitUntil { requestsFor("dice-banner") >= 3 }

        JniBridge.hideBanner("dice-banner")
        // The 400 ms wait lets a request already under way arrive before the count is taken. The
        // 700 ms wait spans more than two refresh periods, during which neither refresh nor the
        // manual loadBanner may send anything while the banner is hidden.
        waitFor(400)
        val hidden = requestsFor("dice-banner")
        JniBridge.loadBanner("dice-banner")
        waitFor(700)
        assertEquals(hidden, requestsFor("dice-banner"))

        // The banner is still hidden, yet with auto refresh stopped a manual load sends exactly
        // one request, and the 700 ms wait proves no refresh follows it.
        JniBridge.stopBannerAutoRefresh("dice-banner")
        JniBridge.setBannerPlacement("dice-banner", "main-menu")
        JniBridge.setBannerCustomData("dice-banner", "{\"ab\":\"b\"}")
        JniBridge.loadBanner("dice-banner")
        waitUntil { requestsFor("dice-banner") == hidden + 1 }
        waitFor(700)
        assertEquals(hidden + 1, requestsFor("dice-banner"))
        // Placement and custom data set before the load go into that request's imp ext, and
        // customData keeps the raw JSON string it was given.
        val ext = bidRequests().last().getJSONArray("imp").getJSONObject(0).getJSONObject("ext")
        assertEquals("main-menu", ext.getString("placement"))
        assertEquals("{\"ab\":\"b\"}", ext.getString("customData"))

        JniBridge.startBannerAutoRefresh("dice-banner")
        // Restarting refresh brings at least two more requests, even though the banner is still
        // hidden.
        waitUntil { requestsFor("dice-banner") >= hidden + 3 }
    }

    @Test
    fun loadFailsForUnknownAdUnitWrongTypeAndNoFill() {
        // Three failure paths are tested: an id absent from the config, an MREC id requested as a
        // banner, and a unit the server does not fill. Each error is reported as the code name
        // with its number, then the message.
        JniBridge.createBanner(activity, "dice-unknown", "TopCenter", listener, revenue)
        JniBridge.createBanner(activity, "dice-mrec", "TopCenter", listener, revenue)
        JniBridge.createBanner(activity, "dice-banner-nofill", "TopCenter", listener, revenue)
        waitUntil { calls.count { it.startsWith("banner.onAdLoadFailed") } >= 3 }
        assertTrue(calls.any { it.startsWith("banner.onAdLoadFailed(dice-unknown, INVALID_AD_UNIT (104): Ad unit 'dice-unknown' not found") })
        assertTrue(calls.any { it.startsWith("banner.onAdLoadFailed(dice-mrec, INVALID_AD_UNIT (104): Ad unit 'dice-mrec' exists but has wrong ad type") })
        assertTrue("banner.onAdLoadFailed(dice-banner-nofill, NO_FILL (105): No fill)" in calls)
        // tearDown destroys dice-mrec only as an MREC, so the banner created under that id here is
        // destroyed by hand.
        listOf("dice-unknown", "dice-mrec", "dice-banner-nofill").forEach(JniBridge::destroyBanner)
    }
}
