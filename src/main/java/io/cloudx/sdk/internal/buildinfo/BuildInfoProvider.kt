/*
 * Reads the Build constants on each access and answers version checks against Nougat and R.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/**
 * The device's android.os.Build values.
 */
class BuildInfoProvider {
    val manufacturer: String get() = Build.MANUFACTURER
    val model: String get() = Build.MODEL
    val hardware: String get() = Build.HARDWARE
    val versionRelease: String get() = Build.VERSION.RELEASE
    val sdkInt: Int get() = Build.VERSION.SDK_INT

    /**
     * True on API level 24 and later.
     */
    fun isAtLeastNougat(): Boolean = sdkInt >= Build.VERSION_CODES.N
    fun isAtLeastR(): Boolean = sdkInt >= Build.VERSION_CODES.R
}
