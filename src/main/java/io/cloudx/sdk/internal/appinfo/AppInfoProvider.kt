package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.internal.ApplicationContext

data class AppInfo(
    val appName: String,
    val packageName: String,
    val appVersion: String,
)

/**
 * Name, package and version of the app the SDK runs in.
 */
class AppInfoProvider(private val context: Context) {

    private val lazyAppInfo: AppInfo by lazy {
        val packageManager = context.packageManager
        @Suppress("DEPRECATION")
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        AppInfo(
            appName = context.applicationInfo.loadLabel(packageManager).toString(),
            packageName = context.packageName,
            appVersion = packageInfo.versionName.orEmpty(),
        )
    }

    fun getAppInfo(): AppInfo = lazyAppInfo

    companion object {
        private val lazyInstance: AppInfoProvider by lazy { AppInfoProvider(ApplicationContext()) }

        fun getInstance(): AppInfoProvider = lazyInstance
    }
}
