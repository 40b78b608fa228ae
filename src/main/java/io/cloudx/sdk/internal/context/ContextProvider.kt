package io.cloudx.sdk.internal.context

import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.internal.ApplicationContext
import io.cloudx.sdk.internal.common.service.ActivityLifecycleService

/**
 * Singleton provider for [CloudXContextProvider] that lazily instantiates the provider on first access.
 *
 * ## Usage
 * Provides a singleton instance of [CloudXContextProvider] that supplies the appropriate Context
 * based on the current activity's lifecycle state. Returns the current activity if one is in the
 * RESUMED state, otherwise falls back to the application context.
 *
 * Access the singleton via the [instance] property:
 * ```
 * val contextProvider = ContextProvider.instance
 * ```
 */
object ContextProvider {
    /**
     * Singleton instance of [CloudXContextProvider], lazily initialized on first use.
     */
    val instance: CloudXContextProvider by lazy {
        // Built once under lazy's default synchronization. The provider reads the resumed activity
        // on every access and does not capture it here.
        ContextProviderImpl(
            applicationContext = ApplicationContext(),
            activityLifecycleService = ActivityLifecycleService.instance
        )
    }
}
