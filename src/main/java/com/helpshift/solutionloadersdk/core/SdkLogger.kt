package com.helpshift.solutionloadersdk.core

import android.util.Log

/**
 * Writes to the Android log and hands each entry to telemetry, which keeps it when sampled.
 */
object SdkLogger {
    private const val TAG = "SolutionLoaderSDK"

    fun logInfo(category: LogCategory, message: String) {
        Log.i(TAG, "[$category] $message")
        TelemetryManager.instance.record(Log.INFO, category, message)
    }

    fun logError(category: LogCategory, message: String, error: Throwable?) {
        Log.e(TAG, "[$category] $message", error)
        TelemetryManager.instance.record(Log.ERROR, category, message)
    }
}
