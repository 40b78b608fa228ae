/*
 * Exposes one process-wide lifecycle tracker, built lazily on first read of instance, that
 * publishes the currently resumed activity as a StateFlow and lets callers suspend until an
 * activity resumes.
 */
package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.Application
import io.cloudx.sdk.internal.ApplicationContext
import kotlinx.coroutines.flow.StateFlow

internal interface ActivityLifecycleService {

    companion object {

        val instance: ActivityLifecycleService get() = instanceDelegate.value

        private val instanceDelegate = lazy {
            ActivityLifecycleServiceImpl(ApplicationContext() as Application)
        }
    }

    val currentResumedActivity: StateFlow<Activity?>
    suspend fun awaitActivityResume(activity: Activity)
}
