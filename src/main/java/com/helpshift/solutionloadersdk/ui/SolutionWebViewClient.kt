/*
 * Hides the activity's spinner when a page finishes and decides whether each navigation stays in
 * the WebView. A request whose scheme, host, port and path prefix match the activity's "url"
 * extra, with its query removed, loads in place. Any other request goes to an ACTION_VIEW intent,
 * and the activity also finishes when SolutionLoaderSDK.closeWebViewOnExternalLink is set.
 */
package com.helpshift.solutionloadersdk.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.helpshift.solutionloadersdk.SolutionLoaderSDK

class SolutionWebViewClient(private val activity: SolutionActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Hide progress bar once loaded
        activity.progressBar.visibility = android.view.View.GONE
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request returns false, so the WebView loads it itself.
        val url = request?.url?.toString() ?: return false
        
        val baseUrl = activity.intent.getStringExtra("url") ?: ""
        // Only the query is dropped: a path of /help?lang=en is compared as /help.
        val cleanBaseUrl = baseUrl.substringBefore("?")

        // Links outside the loaded solution are opened externally
        if (!isWithinBase(request.url, cleanBaseUrl)) {
            // If no app can handle the link, startActivity throws, and returning false lets the
            // WebView load the link itself.
            return try {
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                view?.context?.startActivity(intent)
                if (SolutionLoaderSDK.closeWebViewOnExternalLink) {
                    activity.finish()
                }
                true
            } catch (e: Exception) {
                false
            }
        }
        return false // Handle navigation within the app's WebView
    }

    /**
     * An empty base accepts every URL. The port is -1 when absent, so an explicit :443 does not
     * match an implied port. The path test is a plain string prefix, so a base path of /help
     * accepts /help/a.
     */
    private fun isWithinBase(url: Uri, baseUrl: String): Boolean {
        if (baseUrl.isEmpty()) return true
        val base = Uri.parse(baseUrl)
        return url.scheme.equals(base.scheme, ignoreCase = true) &&
            url.host.equals(base.host, ignoreCase = true) &&
            url.port == base.port &&
            (url.path ?: "").startsWith(base.path ?: "")
    }

}
