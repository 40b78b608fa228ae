/*
 * Tests SolutionActivity after a faq solution has been opened with jwt-1. The page side is played
 * through the SDKBridge object registered on the web view as HelpshiftSolutionLoader, and
 * navigation through the web view's WebViewClient. Replies to the page are read from the last
 * JavaScript the web view evaluated.
 */
package com.helpshift.solutionloadersdk.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import com.helpshift.SupportRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SolutionActivityTest {
    private val rig = SupportRig()

    private fun open(): SolutionActivity {
        rig.initialize()
        rig.perform("showSolution", """{"solutionId":"faq","style":0,"showClose":1,"jwtToken":"jwt-1"}""")
        return rig.host.top as SolutionActivity
    }

    /**
     * The object fetched is the one the activity registered as the page's JavaScript interface, so
     * postMessage reaches it just as it would from page script.
     */
    private fun page() = shadowOf(rig.webView()).getJavascriptInterface("HelpshiftSolutionLoader") as SolutionActivity.SDKBridge

    /**
     * A minimal main-frame GET request in which only the URL varies, enough for
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageFetchDataIsResolvedWithTheDataSourceValues() {
        open()

        // The requestId r1 is echoed in resolveData so the page can match the answer, and "token"
        // resolves to the jwt-1 given to showSolution.
        page().postMessage("""{"command":"fetchData","requestId":"r1","keys":["token"]}""")
        rig.host.settle()

        assertEquals("""window.HelpshiftSolutionLoader.resolveData("r1", {"token":"jwt-1"})""",
            shadowOf(rig.webView()).lastEvaluatedJavascript)
    }

    @Test
    fun pageCloseFinishesTheActivity() {
        val activity = open()

        page().postMessage("""{"command":"close"}""")
        rig.host.settle()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLinkOutsideTheSolutionOpensOutsideAndClosesThePage() {
        val activity = open()
        val client = shadowOf(rig.webView()).webViewClient
        val webView = rig.webView()

        // A path below the solution's own URL returns false, so the web view loads it and the
        // activity stays open.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(rig.url("faq") + "/step-2")))
        assertFalse(activity.isFinishing)
        // A foreign host returns true: the link goes to an ACTION_VIEW intent with that URL and
        // the activity finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/help")))

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://elsewhere.example/help", intent.action to intent.dataString)
        assertTrue(activity.isFinishing)
    }
}
