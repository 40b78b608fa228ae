/*
 * Lists the SDK's error codes with the number and description each carries. The numbers are
 * grouped by area in hundreds: 1xx for the SDK, 2xx for the network and 3xx for adapters. A
 * description becomes the error message when no other message is given.
 */
package io.cloudx.sdk

/**
 * Error codes reported through [CloudXError]; [code] is the number sent to the back end.
 */
enum class CloudXErrorCode(val code: Int, val description: String) {
    // SDK
    INTERNAL_ERROR(100, "Internal error"),
    INVALID_APP_KEY(101, "Invalid app key"),
    SDK_DISABLED(102, "SDK disabled"),
    ADS_DISABLED(103, "Ads disabled"),
    INVALID_AD_UNIT(104, "Invalid ad unit"),
    /**
     * The SDK's own no-fill; network no-fill answers arrive as ADAPTER_NO_FILL instead.
     */
    NO_FILL(105, "No fill"),

    // Network
    NETWORK_ERROR(200, "Network error"),
    NETWORK_TIMEOUT(201, "Network timeout"),
    NETWORK_SERVER_ERROR(202, "Server error"),
    NETWORK_CLIENT_ERROR(203, "Client error"),
    NETWORK_TOO_MANY_REQUESTS(204, "Too many requests"),
    NETWORK_INVALID_RESPONSE(205, "Invalid response"),

    // Adapters
    ADAPTER_NOT_INITIALIZED(300, "Adapter not initialized"),
    ADAPTER_INITIALIZATION_ERROR(301, "Adapter initialization error"),
    /**
     * The Vungle adapters report this when the extras lack a placement id.
     */
    ADAPTER_INVALID_SERVER_EXTRAS(302, "Invalid server extras"),
    ADAPTER_INVALID_CONFIGURATION(303, "Invalid adapter configuration"),
    ADAPTER_NO_FILL(304, "Adapter no fill"),
    ADAPTER_NO_CONNECTION(305, "Adapter no connection"),
    ADAPTER_SERVER_ERROR(306, "Adapter server error"),
    ADAPTER_BAD_REQUEST(307, "Adapter bad request"),
    ADAPTER_TIMEOUT(308, "Adapter timeout"),
    ADAPTER_AD_EXPIRED(309, "Ad expired"),
    /**
     * Reported when show finds no playable ad.
     */
    ADAPTER_AD_NOT_READY(310, "Ad not ready"),
    ADAPTER_INVALID_LOAD_STATE(311, "Invalid load state"),
    /**
     * The fallback for any network error code the adapters do not map.
     */
    ADAPTER_INTERNAL_ERROR(312, "Adapter internal error"),
}
