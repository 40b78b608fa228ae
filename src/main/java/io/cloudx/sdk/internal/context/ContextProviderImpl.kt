package io.cloudx.sdk.internal.context

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.adapter.CloudXContextProvider
import io.cloudx.sdk.internal.common.service.ActivityLifecycleService

/**
 * Implementation of [CloudXContextProvider] that supplies the appropriate Context
 * based on the current activity's lifecycle state.
 *
 * ## Behavior
 * - Returns the current activity (from [ActivityLifecycleService.currentResumedActivity])
 *   if an activity is available and in the RESUMED state.
 * - Falls back to the application context if no activity is currently resumed.
 */
internal class ContextProviderImpl(
    private val applicationContext: Context,
    private val activityLifecycleService: ActivityLifecycleService,
) : CloudXContextProvider {
    /**
     * Re-evaluated on every read and falls back to the application context when no activity is
     * resumed. Callers that need an Activity should use activityOrNull.
     */
    override val context: Context
        get() = activityOrNull ?: applicationContext

    /**
     * Null whenever the lifecycle service currently reports no resumed activity.
     */
    override val activityOrNull: Activity?
        get() = activityLifecycleService.currentResumedActivity.value
}
