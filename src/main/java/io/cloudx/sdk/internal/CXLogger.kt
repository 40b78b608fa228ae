/*
 * Writes the SDK's messages to android.util.Log. Each level method maps a CloudXLogLevel to the
 * matching Android priority and writes under the tag "CX:" plus the component. The overloads that
 * take an ad unit id put it in brackets before the message. Lines ranked below the shared
 * minLogLevel are dropped before any text is built, and a throwable's stack trace is appended
 * after a newline. ComponentLogger and ScopedLogger are made here for a fixed component, or for a
 * component and ad unit.
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel

/**
 * The SDK's log: writes to android.util.Log under the tag "CX:<component>", dropping lines below
 * [minLogLevel].
 */
object CXLogger {

    /**
     * Volatile, so a level set on one thread is seen by log calls made on other threads.
     */
    @Volatile
    var minLogLevel: CloudXLogLevel = CloudXLogLevel.INFO

    fun forComponent(component: String) = ComponentLogger(component)

    fun forAdUnit(component: String, adUnitId: String) = ScopedLogger(component, adUnitId)

    fun v(component: String, message: String, throwable: Throwable?) = log(CloudXLogLevel.VERBOSE, component, message, throwable)
    fun d(component: String, message: String, throwable: Throwable?) = log(CloudXLogLevel.DEBUG, component, message, throwable)
    fun i(component: String, message: String, throwable: Throwable?) = log(CloudXLogLevel.INFO, component, message, throwable)
    fun w(component: String, message: String, throwable: Throwable?) = log(CloudXLogLevel.WARN, component, message, throwable)
    fun e(component: String, message: String, throwable: Throwable?) = log(CloudXLogLevel.ERROR, component, message, throwable)

    /**
     * Example: component "Banner", ad unit "u1" and message "x" are written as "[u1] x" under the
     * tag "CX:Banner".
     */
    fun v(component: String, adUnitId: String, message: String, throwable: Throwable?) = v(component, "[$adUnitId] $message", throwable)
    fun d(component: String, adUnitId: String, message: String, throwable: Throwable?) = d(component, "[$adUnitId] $message", throwable)
    fun i(component: String, adUnitId: String, message: String, throwable: Throwable?) = i(component, "[$adUnitId] $message", throwable)
    fun w(component: String, adUnitId: String, message: String, throwable: Throwable?) = w(component, "[$adUnitId] $message", throwable)
    fun e(component: String, adUnitId: String, message: String, throwable: Throwable?) = e(component, "[$adUnitId] $message", throwable)

    private fun log(level: CloudXLogLevel, component: String, message: String, throwable: Throwable?) {
        // Relies on the ordering of CloudXLogLevel: any level that compares below minLogLevel
        // returns without writing.
        if (level < minLogLevel) return
        val priority = when (level) {
            CloudXLogLevel.VERBOSE -> Log.VERBOSE
            CloudXLogLevel.DEBUG -> Log.DEBUG
            CloudXLogLevel.INFO -> Log.INFO
            CloudXLogLevel.WARN -> Log.WARN
            CloudXLogLevel.ERROR -> Log.ERROR
        }
        val text = if (throwable != null) "$message\n${Log.getStackTraceString(throwable)}" else message
        Log.println(priority, "CX:$component", text)
    }
}
