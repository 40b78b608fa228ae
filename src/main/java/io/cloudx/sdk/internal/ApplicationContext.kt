package io.cloudx.sdk.internal

import android.content.Context

@Volatile
private var applicationContext: Context? = null

/**
 * Keeps the application context; set at app start by ApplicationContextStartup.
 */
internal fun ApplicationContext(context: Context) {
    applicationContext = context.applicationContext
}

internal fun ApplicationContext(): Context =
    applicationContext ?: error("ApplicationContext is not set: ApplicationContextStartup has not run")
