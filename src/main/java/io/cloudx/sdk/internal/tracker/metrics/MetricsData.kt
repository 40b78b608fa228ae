/*
 * Collects details for one metric through chainable setters, each writing a fixed key so a
 * repeated call overwrites the earlier value, then renders them as a JSON object string or as a
 * map snapshot.
 */
package io.cloudx.sdk.internal.tracker.metrics

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType

import org.json.JSONObject

class MetricsData {
    private val map = mutableMapOf<String, Any>()

    fun durationMs(ms: Long) = apply { map["duration"] = ms }
    fun httpCode(code: Int) = apply { map["httpCode"] = code }
    fun errorMessage(msg: String) = apply { map["errorMessage"] = msg }
    fun requestSize(bytes: Long) = apply { map["requestSize"] = bytes }
    fun responseSize(bytes: Long) = apply { map["responseSize"] = bytes }
    fun adNetwork(network: AdNetwork) = apply { map["adNetwork"] = network.networkName }
    fun adFormat(adType: AdType) = apply { map["adFormat"] = adType.name }
    fun adUnitId(id: String) = apply { map["adUnitId"] = id }
    fun bidRank(rank: Int) = apply { map["bidRank"] = rank }
    fun bidId(id: String) = apply { map["bidId"] = id }
    /**
     * Sets errorCode and errorMessage every time, but errorCause only when the error has a cause,
     * so a cause set earlier stays otherwise.
     */
    fun error(error: CloudXError) = apply {
        map["errorCode"] = error.code.code
        errorMessage(error.message)
        error.cause?.let { cause(it) }
    }

    fun cause(throwable: Throwable) = apply { map["errorCause"] = throwable.toString() }
    fun put(key: String, value: Any) = apply { map[key] = value }

    fun toJson(): String = JSONObject(map).toString()
    /**
     * Returns a copy, so later setter calls do not change a map already handed out.
     */
    fun toMap(): Map<String, Any> = map.toMap()
}
