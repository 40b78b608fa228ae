/*
 * The part of the SDK a log entry comes from; telemetry sends its name.
 */
package com.helpshift.solutionloadersdk.core

enum class LogCategory {
    API,
    ENGINE,
    STORAGE,
    UI
}
