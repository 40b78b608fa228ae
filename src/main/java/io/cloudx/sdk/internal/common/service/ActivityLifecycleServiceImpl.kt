/*
 * Registers lifecycle callbacks once, at construction, and keeps the latest resumed activity in a
 * state flow. awaitActivityResume suspends until that flow holds a given activity.
 */
package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Follows the app's activities: [currentResumedActivity] holds the one that is resumed, or null.
 */
internal class ActivityLifecycleServiceImpl(application: Application) : ActivityLifecycleService {

    private val resumedActivity = MutableStateFlow<Activity?>(null)

    override val currentResumedActivity: StateFlow<Activity?> = resumedActivity.asStateFlow()

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumedActivity.value = activity
            }

            // compareAndSet clears the value only if this activity is still the current one, so a
            // late pause of an older activity does not erase a newer resumed one.
            override fun onActivityPaused(activity: Activity) {
                resumedActivity.compareAndSet(activity, null)
            }

            override fun onActivityDestroyed(activity: Activity) {
                resumedActivity.compareAndSet(activity, null)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    override suspend fun awaitActivityResume(activity: Activity) {
        // Returns at once if the activity is already resumed, because a state flow hands its
        // current value to a new collector; activities are compared by identity.
        resumedActivity.first { it === activity }
    }
}
