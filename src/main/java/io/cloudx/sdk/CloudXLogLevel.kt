package io.cloudx.sdk

/**
 * Minimum level of the SDK's log output, lowest first.
 */
enum class CloudXLogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
