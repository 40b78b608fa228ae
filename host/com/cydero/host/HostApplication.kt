package com.cydero.host

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager

/**
 * The Android host's part at app start: Robolectric does not create the manifest's <provider>s
 * (Android does, between Application.attachBaseContext and onCreate), so this creates them, and
 * androidx.startup's InitializationProvider runs the manifest's initializers.
 * Selected in src/test/resources/robolectric.properties (application=...).
 */
class HostApplication : Application() {
    override fun onCreate() {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach { info ->
            val provider = Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider
            provider.attachInfo(this, info)
        }
        super.onCreate()
    }
}
