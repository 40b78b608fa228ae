/*
 * androidx.startup initializer that passes the startup context to ApplicationContext; it has no
 * dependencies, so other initializers can depend on it.
 */
package io.cloudx.sdk.internal.startup

import android.content.Context

import androidx.startup.Initializer

import io.cloudx.sdk.internal.ApplicationContext

class ApplicationContextStartup : Initializer<Unit> {
    override fun create(context: Context) {
        ApplicationContext(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>?>> = emptyList()
}
