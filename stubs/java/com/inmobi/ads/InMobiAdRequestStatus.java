// Stand-in for the InMobi ad SDK's request status (the SDK is not served here): a status code and
// its message.
package com.inmobi.ads;

public final class InMobiAdRequestStatus {
    public enum StatusCode {
        NETWORK_UNREACHABLE, NO_ERROR, INTERNAL_ERROR, SERVER_ERROR, NO_FILL, AD_NO_LONGER_AVAILABLE,
        REQUEST_INVALID, REQUEST_TIMED_OUT, EARLY_REFRESH_REQUEST, AD_ACTIVE, MONETIZATION_DISABLED,
        GDPR_COMPLIANCE_ENFORCED, GET_SIGNALS_CALLED_WHILE_LOADING, REPETITIVE_LOAD,
        LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING, CALLED_FROM_WRONG_THREAD, REQUEST_PENDING, LOW_MEMORY,
        MISSING_REQUIRED_DEPENDENCIES, CONFIGURATION_ERROR, INVALID_RESPONSE_IN_LOAD
    }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
