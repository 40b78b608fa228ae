package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context

/**
 * Gives adapters the Context to build ads with: the resumed activity when there is one.
 */
interface CloudXContextProvider {
    val context: Context
    val activityOrNull: Activity?
}
