package io.cloudx.sdk.internal.tracker

/**
 * Kinds of tracked events, by the name the tracking back end files them under.
 */
enum class EventType(val pathSegment: String) {
    IMPRESSION("imp"),
    CLICK("click"),
    ERROR("error"),
    SDK_METRICS("sdkmetrics"),
}
