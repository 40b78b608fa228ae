package com.helpshift.solutionloadersdk

/**
 * The library's build flags (the Android build generates this class for a release build).
 */
object BuildConfig {
    const val DEBUG: Boolean = false
}
