/*
 * Subscribes the SDK to process-wide lifecycle events by adding it as an observer of
 * ProcessLifecycleOwner.
 */
package com.helpshift.solutionloadersdk

import androidx.lifecycle.ProcessLifecycleOwner

internal fun registerLifecycleObserver(sdk: SolutionLoaderSDK) {
    ProcessLifecycleOwner.get().lifecycle.addObserver(sdk)
}
