/*
 * Measures the device screen once and caches it as a ScreenInfo holding pixel size, dp size and
 * density. The first read of screenInfo picks a path by SDK level. On R and later it reads the
 * maximum window bounds. On older releases it reads the default display's real metrics. The shared
 * instance is built on first access from ApplicationContext() and a BuildInfoProvider.
 */
package io.cloudx.sdk.internal.screen

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.pxToDp

internal class ScreenInfoProvider(private val context: Context, private val buildInfo: BuildInfoProvider) {

    /**
     * Computed only on first access, so a later rotation or window resize does not change the
     * stored value.
     */
    val screenInfo: ScreenInfo by lazy { computeScreenInfo() }

    private fun computeScreenInfo(): ScreenInfo {
        // The !! throws if no WindowManager service is returned for this context.
        val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)!!
        return if (buildInfo.isAtLeastR()) getScreenInfoModernApi(windowManager, context)
        else getScreenInfoLegacyApi(windowManager)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getScreenInfoModernApi(windowManager: WindowManager, context: Context): ScreenInfo {
        // Maximum window bounds give the largest area a window could occupy, not the current
        // window size; density is taken from the context resources.
        val windowMetrics = windowManager.maximumWindowMetrics
        val bounds = windowMetrics.bounds
        val densityDpi = context.resources.displayMetrics.densityDpi
        val density = context.resources.displayMetrics.density
        val widthPx = bounds.width()
        val heightPx = bounds.height()
        return ScreenInfo(
            widthPx = widthPx,
            heightPx = heightPx,
            widthDp = widthPx.pxToDp(density),
            heightDp = heightPx.pxToDp(density),
            densityDpi = densityDpi,
            density = density
        )
    }

    @Suppress("DEPRECATION")
    private fun getScreenInfoLegacyApi(windowManager: WindowManager): ScreenInfo {
        val displayMetrics = DisplayMetrics()
        // getRealMetrics covers the whole display; without a default display, the context's
        // resource metrics are copied instead.
        if (windowManager.defaultDisplay != null) {
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        } else {
            displayMetrics.setTo(context.resources.displayMetrics)
        }
        return ScreenInfo(
            widthPx = displayMetrics.widthPixels,
            heightPx = displayMetrics.heightPixels,
            widthDp = displayMetrics.widthPixels.pxToDp(displayMetrics.density),
            heightDp = displayMetrics.heightPixels.pxToDp(displayMetrics.density),
            densityDpi = displayMetrics.densityDpi,
            density = displayMetrics.density
        )
    }

    companion object {
        val instance: ScreenInfoProvider by lazy {
            ScreenInfoProvider(
                context = ApplicationContext(),
                buildInfo = BuildInfoProvider(),
            )
        }
    }

}
