/*
 * Produces payload strings: metric payloads as JSON objects, and event payloads as
 * semicolon-joined fields.
 */
package io.cloudx.sdk.internal.tracker

import org.json.JSONObject

/**
 * Builds the plain payloads of tracked events (before [XorEncryption]).
 */
class PayloadBuilder(private val trackingFieldResolver: TrackingFieldResolver) {

    /**
     * sessionId is resolved with null auction and bid ids. dataJson must be JSON object text, or
     * JSONObject throws.
     */
    fun buildMetricPayload(eventId: String, typeId: String, dataJson: String): String = JSONObject()
        .put("eventId", eventId)
        .put("sessionId", trackingFieldResolver.resolveField(null, null, "sdk.sessionId"))
        .put("type", typeId)
        .put("data", JSONObject(dataJson))
        .put("timestamp", System.currentTimeMillis())
        .toString()

    /**
     * Extras follow the resolver's payload in order. For example, a click with count 3 yields the
     * base payload followed by ";3".
     */
    fun buildEventPayload(auctionId: String?, bidId: String?, vararg extra: Any): String =
        (listOf(trackingFieldResolver.buildPayload(auctionId, bidId)) + extra.map { it.toString() }).joinToString(";")
}
