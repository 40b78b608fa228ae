package io.cloudx.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterContainer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.initialization.AdapterFactoryResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the SDK's ad managers hand an adapter: a context provider, listeners and a banner container. */
internal val contextProvider = object : CloudXContextProvider {
    override val context: Context get() = RuntimeEnvironment.getApplication()
    override val activityOrNull: Activity? get() = null
}

/** A network's adapter parts, found as the SDK's adapter resolution finds them. */
internal fun resolveAdapters(network: AdNetwork) =
    AdapterFactoryResolver().resolveAdapterFactories(setOf(network)).requireSuccess()

internal fun extras(vararg values: Pair<String, String>) = Bundle().apply { values.forEach { putString(it.first, it.second) } }

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

internal fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Runs [block] on the main dispatcher, as the SDK does, and the main looper until it is done. */
internal fun <T> runOnMain(block: suspend () -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
    idleMain()
    return result!!.getOrThrow()
}

/** Sets a static field back, so a test of initialization starts from an uninitialized network. */
internal fun resetField(owner: Class<*>, name: String, value: Any?) {
    owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}

internal class Events : CloudXAdViewAdapterListener, CloudXInterstitialAdapterListener,
    CloudXRewardedAdapterListener, CloudXAdViewAdapterContainer {
    val names = mutableListOf<String>()
    val views = mutableListOf<View>()

    override fun onLoad() { names += "load" }
    override fun onShow() { names += "show" }
    override fun onImpression() { names += "impression" }
    override fun onClick() { names += "click" }
    override fun onUserRewarded(reward: CloudXReward) { names += "reward" }
    override fun onHide() { names += "hide" }
    override fun onError(error: CloudXError) { names += "error ${error.code}" }
    override fun onAdd(bannerView: View) { views += bannerView }
    override fun onRemove(bannerView: View) { views -= bannerView }
}
