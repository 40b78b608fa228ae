/*
 * Forwards each log call to the CXLogger overload that takes both a component and an ad unit id.
 * Both values are bound once at construction, so every message from this logger carries them.
 */
package io.cloudx.sdk.internal

/**
 * Wraps [CXLogger] with a pre-bound component name AND adUnitId.
 */
class ScopedLogger(private val component: String, private val adUnitId: String) {
    fun v(message: String, throwable: Throwable? = null) = CXLogger.v(component, adUnitId, message, throwable)
    fun d(message: String, throwable: Throwable? = null) = CXLogger.d(component, adUnitId, message, throwable)
    fun i(message: String, throwable: Throwable? = null) = CXLogger.i(component, adUnitId, message, throwable)
    fun w(message: String, throwable: Throwable? = null) = CXLogger.w(component, adUnitId, message, throwable)
    fun e(message: String, throwable: Throwable? = null) = CXLogger.e(component, adUnitId, message, throwable)
}
