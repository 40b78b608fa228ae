/*
 * Shows a web page in a WebView and connects it to the SDK in both directions. onCreate picks a
 * dialog or full-screen theme from the "style" extra and builds the views. It registers SDKBridge,
 * starts collecting SolutionLoaderSDK.contextUpdateFlow and then loads the "url" extra. A
 * postMessage call from the page either finishes the activity or reads keys from
 * SolutionLoaderSDK.dataSource and answers through dispatchData and resolveDataInWeb. Each flow
 * emission is pushed to the page through injectJavaScriptUpdate and evaluateReceiveUpdate.
 * onDestroy runs and then clears the shared dismissCallback, so the activity's end reaches whoever
 * set it.
 */
package com.helpshift.solutionloadersdk.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.helpshift.solutionloadersdk.BuildConfig
import com.helpshift.solutionloadersdk.SolutionLoaderSDK
import com.helpshift.solutionloadersdk.SolutionPresentationStyle
import com.helpshift.solutionloadersdk.core.LogCategory
import com.helpshift.solutionloadersdk.core.SdkLogger
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

class SolutionActivity : ComponentActivity() {
    private lateinit var webView: WebView
    /**
     * Not private because SolutionWebViewClient hides it once a page finishes loading.
     */
    lateinit var progressBar: ProgressBar

    /**
     * dismissCallback is one slot shared by every instance, so a later assignment replaces an
     * earlier one, and onDestroy clears it after a single call.
     */
    companion object {
        /** Callback invoked on activity destruction to synchronize SDK state */
        var dismissCallback: (() -> Unit)? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 1. Resolve style and apply theme BEFORE super.onCreate
        val styleValue = intent.getIntExtra("style", SolutionPresentationStyle.PAGE_SHEET.value)
        // A missing extra falls back to PAGE_SHEET and gets the dialog theme; every other value,
        // including an unknown int, gets the full-screen theme. The theme has to be set before
        // super.onCreate to take effect.
        val theme = if (styleValue == SolutionPresentationStyle.PAGE_SHEET.value) {
            android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar
        } else {
            android.R.style.Theme_DeviceDefault_Light_NoActionBar
        }
        setTheme(theme)

        super.onCreate(savedInstanceState)

        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
        }

        webView = WebView(this)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge).apply {
            indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#8E8E93"))
            scaleX = 0.8f
            scaleY = 0.8f
        }

        // Configure WebView for JS Bridge
        webView.settings.apply {
            // JavaScript must be on for both the injected bridge and the evaluateJavascript calls
            // below; DOM storage and database let the page keep local state.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
        }

        // This is a static switch, so it applies to every WebView in the process and is on only in
        // debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        // The bridge object exposes only postMessage under window.HelpshiftSolutionLoader. The
        // receiveUpdate and resolveData functions that the injected scripts call on that same
        // global must come from the page's own script.
        webView.addJavascriptInterface(SDKBridge(), "HelpshiftSolutionLoader")
        webView.webViewClient = SolutionWebViewClient(this)

        container.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Added after the WebView, so the spinner draws centered on top of it until onPageFinished
        // hides it.
        container.addView(progressBar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = android.view.Gravity.CENTER })

        if (intent.getBooleanExtra("showClose", false)) {
            val closeBtn = ImageButton(this).apply {
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                setBackgroundColor(Color.TRANSPARENT)
                setOnClickListener { finish() }
            }
            // Sizes and margins are raw pixels, not dp, so the button looks smaller on denser
            // screens.
            val params = FrameLayout.LayoutParams(120, 120).apply {
                gravity = android.view.Gravity.END or android.view.Gravity.TOP
                setMargins(0, 40, 40, 0)
            }
            container.addView(closeBtn, params)
        }

        setContentView(container)

        // 2. Expand the dialog window to full size for the page sheet style
        if (styleValue == SolutionPresentationStyle.PAGE_SHEET.value) {
            // Called after setContentView, this stretches the dialog-themed window to fill the
            // screen instead of wrapping its content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }

        // 3. Bridge: Listen for context updates
        lifecycleScope.launch {
            // Collection is tied to lifecycleScope and ends when the activity is destroyed. An
            // emission that arrives before the page defines receiveUpdate only produces a console
            // warning in the page.
            SolutionLoaderSDK.contextUpdateFlow.collectLatest { data ->
                injectJavaScriptUpdate(data)
            }
        }

        // Without a url extra, onCreate returns here with the UI and the flow collector already
        // set up, so no page is loaded.
        val url = intent.getStringExtra("url") ?: return
        webView.loadUrl(url)
    }

    inner class SDKBridge {
        @JavascriptInterface
        fun postMessage(jsonString: String) {
            Log.d("SDK_BRIDGE", "Web Called postMessage: $jsonString")
            try {
                val json = JSONObject(jsonString)
                // optString yields an empty string when "command" is absent, and an empty or
                // unknown command matches no branch, so the message is ignored.
                val command = json.optString("command")
                
                when (command) {
                    "close" -> {
                        runOnUiThread {
                            this@SolutionActivity.finish()
                        }
                    }
                    "fetchData" -> {
                        val requestId = json.optString("requestId")
                        // A missing or non-array "keys" leaves the key list empty, and that empty
                        // list is still passed to the data source.
                        val keyArray = json.optJSONArray("keys")
                        
                        val keys = mutableListOf<String>()
                        keyArray?.let {
                            for (i in 0 until it.length()) {
                                keys.add(it.getString(i))
                            }
                        }
                        
                        // Fetch data from host app source
                        val data = SolutionLoaderSDK.dataSource?.getContextData(keys) ?: emptyMap()
                        
                        // Resolve the promise back in the Web SDK
                        runOnUiThread {
                            // This already runs on the UI thread, so the nested runOnUiThread in
                            // dispatchData executes inline.
                            dispatchData(requestId, data)
                        }
                    }
                }
            } catch (e: Exception) {
                SdkLogger.logError(
                    LogCategory.UI,
                    "JS Bridge Parsing Error",
                    e
                )
            }
        }
    }

    /**
     * For requestId "r1" and data {a=1}, this evaluates
     * window.HelpshiftSolutionLoader.resolveData("r1", {"a":1}) in the page.
     */
    private fun dispatchData(requestId: String, data: Map<String, Any?>) {
        try {
            val jsonData = JSONObject(data).toString()
            runOnUiThread {
                resolveDataInWeb(requestId, jsonData)
            }
        } catch (e: Exception) {
            Log.e("SDK_BRIDGE", "Failed to serialize data for $requestId", e)
        }
    }

    private fun injectJavaScriptUpdate(data: Map<String, Any?>) {
        try {
            // Recursive conversion to JSONObject handles nested Map and Any? types
            val jsonData = JSONObject(data).toString()
            
            runOnUiThread {
                evaluateReceiveUpdate(jsonData)
            }
        } catch (e: Exception) {
            Log.e("SDK_BRIDGE", "Data serialization failed for injectJavaScriptUpdate", e)
        }
    }

    private fun evaluateReceiveUpdate(jsonStr: String) {
        try {
            if (::webView.isInitialized) {
                // The serialized JSON is spliced in as a JavaScript object literal. The typeof
                // guard turns a missing receiveUpdate into a console warning instead of a script
                // error.
                val script = """
                    if (window.HelpshiftSolutionLoader && typeof window.HelpshiftSolutionLoader.receiveUpdate === 'function') {
                        window.HelpshiftSolutionLoader.receiveUpdate($jsonStr);
                    } else {
                        console.warn('SDK: receiveUpdate skipped - window.HelpshiftSolutionLoader not found.');
                    }
                """.trimIndent()
                // The callback receives the script's result as a JSON string, which is logged only
                // at verbose level.
                webView.evaluateJavascript(script) { resultValue ->
                    logUpdateResult(resultValue)
                }
            }
        } catch (e: Exception) {
            Log.e("SDK_BRIDGE", "Failed to evaluate Javascript update", e)
            SdkLogger.logError(
                LogCategory.UI,
                "JS Update Evaluation Error",
                e
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is the callback SolutionCommandHandler installs to reset its isShowing flag so the
        // next command can open the UI.
        dismissCallback?.invoke()
        dismissCallback = null
    }

    private fun logUpdateResult(result: String?) {
        Log.v("SDK_BRIDGE", "Update injected. JS Result: $result")
    }

    private fun resolveDataInWeb(requestId: String, jsonStr: String) {
        try {
            if (::webView.isInitialized) {
                // JSONObject.quote turns requestId into a quoted JavaScript string. Unlike
                // evaluateReceiveUpdate, nothing checks here that resolveData exists.
                val script = "window.HelpshiftSolutionLoader.resolveData(${JSONObject.quote(requestId)}, $jsonStr)"
                webView.evaluateJavascript(script) { resultValue ->
                    logResolvedData(requestId, resultValue)
                }
            }
        } catch (e: Exception) {
            Log.e("SDK_BRIDGE", "WebView failed to evaluate resolveData for $requestId", e)
        }
    }

    private fun logResolvedData(requestId: String, result: String?) {
        Log.d("SDK_BRIDGE", "Successfully resolved $requestId. JS Result: $result")
    }
}
