package io.cloudx.sdk.internal.tracker.bulk

/**
 * One tracked event as the bulk endpoint takes it: the scrambled payload, the campaign id, and
 * the event's name and type.
 */
data class EventAM(
    val impression: String,
    val campaignId: String,
    val eventName: String,
    val type: String,
)
