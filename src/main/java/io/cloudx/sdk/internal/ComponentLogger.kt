/*
 * Forwards each log call to the matching CXLogger function. The component name is fixed at
 * construction and passed ahead of the message and optional throwable, so callers never repeat it.
 */
package io.cloudx.sdk.internal

/**
 * Wraps [CXLogger] with a pre-bound component name.
 */
class ComponentLogger(private val component: String) {
    fun v(message: String, throwable: Throwable? = null) = CXLogger.v(component, message, throwable)
    fun d(message: String, throwable: Throwable? = null) = CXLogger.d(component, message, throwable)
    fun i(message: String, throwable: Throwable? = null) = CXLogger.i(component, message, throwable)
    fun w(message: String, throwable: Throwable? = null) = CXLogger.w(component, message, throwable)
    fun e(message: String, throwable: Throwable? = null) = CXLogger.e(component, message, throwable)
}
