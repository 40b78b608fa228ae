package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.internal.ApplicationContext

data class AppInfo(val packageName: String)

/**
 * What the SDK reports of the app it runs in.
 */
class AppInfoProvider(private val context: Context) {

    fun getAppInfo(): AppInfo = AppInfo(packageName = context.packageName)

    companion object {
        private val lazyInstance: AppInfoProvider by lazy { AppInfoProvider(ApplicationContext()) }

        fun getInstance(): AppInfoProvider = lazyInstance
    }
}
