package io.cloudx.sdk.internal.ads

import android.os.Looper
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.internal.jni_bridge.JniBridge
import io.cloudx.sdk.internal.testing.CXDebugConfig
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import standin.AdServer

/**
 * What the ad tests share: the stand-in ad server on the stubs' data with every bidder renamed to
 * "testnet" (the test adapter in io.cloudx.adapter.testnet) and refreshes of 300 ms, the SDK
 * initialized through JniBridge, listeners as recording proxies (as Unity passes them), and a wait
 * that runs the main looper.
 */
@Suppress("DEPRECATION")
object AdTestSupport {
    val calls = CopyOnWriteArrayList<String>()

    fun start() {
        val data = JSONObject(File("stubs/data/ads.json").readText().replace(Regex("\"(vungle|inmobi|meta)\""), "\"testnet\""))
        val adUnits = data.getJSONObject("config").getJSONArray("adUnits")
        for (i in 0 until adUnits.length()) adUnits.getJSONObject(i).takeIf { it.has("refreshRateMillis") }?.put("refreshRateMillis", 300)
        val file = File.createTempFile("ads", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        AdServer.stop()
        System.setProperty("adserver.data", file.path)
        // Started before anything reads CXDebugConfig, whose init server takes the URL it sets.
        AdServer.start()
        CXDebugConfig.deinitialize()
        calls.clear()
        JniBridge.initialize("dice-app-key", "1.0", proxy(CloudXInitializationListener::class.java, "init"))
        waitUntil { CloudX.isInitialized() }
    }

    fun stop() {
        JniBridge.destroyAllInterstitials()
        JniBridge.destroyAllRewarded()
        CXDebugConfig.deinitialize()
        AdServer.stop()
        System.clearProperty("adserver.data")
    }

    /** A listener that records each call as `name.method(args)`. */
    fun <T> proxy(type: Class<T>, name: String): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "toString" -> name
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                else -> { calls += "$name.${method.name}(${args?.joinToString().orEmpty()})"; null }
            }
        }
    )

    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; calls: $calls" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun waitFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil(millis + 1000) { System.currentTimeMillis() >= end }
    }

    fun bidRequests(): List<JSONObject> = AdServer.received("/bid").map(::JSONObject)

    /** How many tracked events named [eventName] ("imp", "click") reached the server. */
    fun events(eventName: String): Int = AdServer.received("/events").sumOf { body ->
        val items = JSONObject(body).getJSONArray("items")
        (0 until items.length()).count { items.getJSONObject(it).getString("eventName") == eventName }
    }

    /** The ad view JniBridge keeps for [adUnitId] (banner or MREC). */
    @Suppress("UNCHECKED_CAST")
    fun adView(mrec: Boolean, adUnitId: String): CloudXAdView? {
        val lazy = JniBridge::class.java.getDeclaredField(if (mrec) "mrecManager\$delegate" else "bannerManager\$delegate")
            .apply { isAccessible = true }.get(JniBridge) as Lazy<Any>
        val manager = lazy.value
        val map = manager.javaClass.getDeclaredField("adViewMap").apply { isAccessible = true }.get(manager)
        return (map as Map<String, CloudXAdView>)[adUnitId]
    }
}
