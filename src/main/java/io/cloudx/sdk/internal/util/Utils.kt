package io.cloudx.sdk.internal.util

import java.security.MessageDigest
import kotlin.math.roundToInt

/**
 * Trims and lowercases, then returns the SHA-256 of the result as lowercase hex.
 */
fun String.normalizeAndHash(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(trim().lowercase().toByteArray())
        .joinToString("") { "%02x".format(it) }

fun Int.pxToDp(density: Float): Int = (this / density).roundToInt()
