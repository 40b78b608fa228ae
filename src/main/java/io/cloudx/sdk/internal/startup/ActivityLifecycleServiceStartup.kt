/*
 * androidx.startup initializer that reads ActivityLifecycleService.instance so the service is
 * created at startup, only after its declared dependency ApplicationContextStartup has run.
 */
package io.cloudx.sdk.internal.startup

import android.content.Context

import androidx.startup.Initializer

import io.cloudx.sdk.internal.common.service.ActivityLifecycleService

class ActivityLifecycleServiceStartup : Initializer<Unit> {
    override fun create(context: Context) {
        ActivityLifecycleService.instance
    }

    override fun dependencies(): List<Class<out Initializer<*>?>> {
        return listOf(
            ApplicationContextStartup::class.java
        )
    }
}
