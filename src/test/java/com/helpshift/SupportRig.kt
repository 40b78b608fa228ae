package com.helpshift

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.cydero.host.Host
import com.helpshift.solutionloadersdk.CloseCommand
import com.helpshift.solutionloadersdk.SolutionCommand
import com.helpshift.solutionloadersdk.SolutionLoaderSDK
import com.helpshift.solutionloadersdk.ui.SolutionActivity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.fail
import standin.SupportServer

/**
 * Starts the stand-in back end and the game (DiceUnityActivity) for one test, and plays Unity's
 * calls through SolutionLoaderSDKBridge. The SDK is a process-wide object, so what an earlier test
 * left in it (engine, presenter observers, last command, kill switch) is cleared first.
 */
class SupportRig {
    val host = Host()

    init {
        SupportServer.start()
        UnityPlayer.sentMessages.clear()
        SolutionLoaderSDK.engine?.pollingJob?.cancel()
        SolutionLoaderSDK.engine = null
        @Suppress("UNCHECKED_CAST")
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
            .get(SolutionLoaderSDK.currentCommand) as Iterable<Map.Entry<Observer<SolutionCommand>, *>>
        observers.map { it.key }.forEach { SolutionLoaderSDK.currentCommand.removeObserver(it) }
        SolutionLoaderSDK.currentCommand.value = CloseCommand
        SolutionLoaderSDK.isFeatureEnabled.value = true
        SolutionActivity.dismissCallback = null
        host.launch()
        host.settle()
    }

    fun perform(action: String, json: String) =
        host.run("com.helpshift.bridge.SolutionLoaderSDKBridge PerformAction activity $action '$json'")

    /** initialize, then waits until the handshake's allowlist and the notification sync are stored. */
    fun initialize(isDebugMode: Boolean = false, handleAlert: Boolean = true) {
        perform("initialize", """{"deviceId":"device-1","playerId":"player-1","gameId":"dice","handleAlert":$handleAlert,"isDebugMode":$isDebugMode}""")
        await("notification sync") { SolutionLoaderSDK.storage.getPendingNotifications().isNotEmpty() }
    }

    fun await(what: String, condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            host.waitFor(50)
        }
        fail("timed out waiting for $what")
    }

    fun requests(path: String) = SupportServer.received.filter { it.split(" ")[1].startsWith(path) }

    /** A solution's URL as the stand-in's data gives it. */
    fun url(solution: String) = System.getProperty("solutionloader.discovery.url")!!.replace("/api/discovery", "/solutions/$solution")

    fun webView(view: View = host.top.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }
}
