package io.cloudx.sdk.internal.jni_bridge.internal

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.internal.CXLogger

internal class JniAdViewManager(
    private val isMrec: Boolean = false,
) {

    companion object {

        /**
         * Every public entry point calls this first because it mutates views. Calls from any other
         * thread throw instead of being posted to the main thread.
         */
        private fun checkUiThread() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw IllegalStateException("Must be called on the Android main thread.")
            }
        }
    }

    // Ad format name for logging: "BANNER" or "MREC"
    private val adFormatName = if (isMrec) "MREC" else "BANNER"

    private val logger = CXLogger.forComponent("JniBannerManager")
    private val adViewMap = mutableMapOf<String, CloudXAdView>() // Keep track of ad views by their identifier

    /** Tracks which ad unit IDs have explicitly stopped auto-refresh via the SDK API */
    private val disabledAutoRefreshAdUnitIds = mutableSetOf<String>()

    // Root view that gets added to the activity content view
    private lateinit var rootView: FrameLayout
    /**
     * Set when the root view is first attached. A later activity passed to createAdView gets the
     * same root view, moved from the previous activity's content view.
     */
    private var isContentViewAdded = false

    fun createAdView(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        checkUiThread()

        // Initialize root view if not already done
        if (!::rootView.isInitialized) {
            rootView = createRootView(activity)
        }

        // An unknown position throws here, before the root view is attached and before any ad view
        // is created or loaded.
        val adViewPosition = AdViewPosition.fromString(position)

        // Add root view to content view on first use, or move it to a new activity
        if (!isContentViewAdded || rootView.rootView !== activity.window.decorView) {
            (rootView.parent as? ViewGroup)?.removeView(rootView)
            addRootViewToContentView(activity)
        }

        // Reuse the existing ad view for this ad unit or create a new one
        val cloudXAdView = adViewMap.getOrPut(adUnitId) {
            if (isMrec) {
                CloudX.createMREC(adUnitId)
            } else {
                CloudX.createBanner(adUnitId)
            }.apply {
                this.listener = listener
                this.revenueListener = revenueListener
                setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // Load the ad
        cloudXAdView.load()

        // Keep auto-refresh stopped if SDK has explicitly disabled it
        if (adUnitId in disabledAutoRefreshAdUnitIds) {
            // This runs after load(), so a disabled unit still gets this one load but does not
            // auto-refresh afterwards.
            cloudXAdView.stopAutoRefresh()
        }

        // Clear previous view and add new one
        rootView.removeAllViews()
        logger.i("createAdView for $adFormatName called with position: $position")

        // Create layout params for positioning
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // Set gravity based on position
        val gravity = when (adViewPosition) {
            AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
            AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
            AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
            AdViewPosition.Centered -> Gravity.CENTER
            AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
            AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
            AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
        }

        layoutParams.gravity = gravity
        rootView.visibility = View.VISIBLE
        rootView.addView(cloudXAdView, layoutParams)
    }

    fun show(adUnitId: String) {
        checkUiThread()

        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.visibility = View.VISIBLE

            // Only call startAutoRefresh if SDK hasn't explicitly disabled it
            if (adUnitId !in disabledAutoRefreshAdUnitIds) {
                cloudXAdView.startAutoRefresh()
            }
        } else {
            logger.w("Show called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun hide(adUnitId: String) {
        checkUiThread()

        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.visibility = View.GONE
            // This does not add the unit to disabledAutoRefreshAdUnitIds, so show() resumes
            // refresh. A manual load() is still rejected while the view is hidden.
            cloudXAdView.stopAutoRefresh()
        } else {
            logger.w("Hide called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun load(adUnitId: String) {
        checkUiThread()

        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            // Only allow manual load if auto-refresh was explicitly disabled
            if (adUnitId !in disabledAutoRefreshAdUnitIds) {
                // Check visibility to provide appropriate message
                if (cloudXAdView.visibility != View.GONE) {
                    logger.w("You must stop auto-refresh if you want to manually load $adFormatName ads.")
                } else {
                    logger.w("Auto-refresh will resume when the $adFormatName ad is shown. You should only call load() if you explicitly pause auto-refresh.")
                }
                return
            }
            cloudXAdView.load()
        } else {
            logger.w("load called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Resume auto-refresh for the ad
     */
    fun startAutoRefresh(adUnitId: String) {
        checkUiThread()
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.startAutoRefresh()
        } else {
            logger.w("startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Stop auto-refresh for the ad
     */
    fun stopAutoRefresh(adUnitId: String) {
        checkUiThread()
        // This is recorded even when no ad view exists yet, so a later createAdView keeps refresh
        // stopped for this unit.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.stopAutoRefresh()
        } else {
            logger.w("stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Set placement identifier for the ad
     */
    fun setPlacement(adUnitId: String, placement: String?) {
        checkUiThread()
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.setPlacement(placement)
        } else {
            logger.w("setPlacement called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Set custom targeting data for the ad
     */
    fun setCustomData(adUnitId: String, customData: String?) {
        checkUiThread()
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.setCustomData(customData)
        } else {
            logger.w("setCustomData called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun destroy(adUnitId: String) {
        checkUiThread()

        // Clean up disabled auto-refresh tracking
        disabledAutoRefreshAdUnitIds.remove(adUnitId)

        // Map entries exist only after rootView has been set in createAdView, so rootView is
        // initialized inside this block.
        adViewMap.remove(adUnitId)?.let {
            // The view may already be detached by a later createAdView. In that case nothing is
            // removed and the child count reflects the other ad view.
            rootView.removeView(it)

            // Hide root view if no children
            if (rootView.childCount == 0) {
                rootView.visibility = View.GONE
            }

            // Clean up ad view resources
            it.destroy()
        }
    }

    // Enum to represent ad view position
    enum class AdViewPosition {
        TopLeft, TopCenter, TopRight,
        CenterLeft, Centered, CenterRight,
        BottomLeft, BottomCenter, BottomRight;

        companion object {
            fun fromString(value: String): AdViewPosition =
                AdViewPosition.entries.find { it.name == value }
                    ?: error("Invalid AdViewPosition: $value. Valid values: ${AdViewPosition.entries.joinToString { it.name }}")
        }
    }

    private fun createRootView(context: Context): FrameLayout {

        return FrameLayout(
            // Use application context for the root view to avoid memory leaks
            context.applicationContext
        ).apply {
            // The root view starts hidden. createAdView makes it visible, and destroy hides it
            // again once it has no children.
            visibility = View.GONE
            // The root view spans the whole content area. Leaving it non-clickable lets touches
            // outside the ad reach the views beneath.
            isClickable = false
        }
    }

    private fun addRootViewToContentView(activity: Activity) {
        activity.addContentView(
            rootView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        isContentViewAdded = true
    }
}
