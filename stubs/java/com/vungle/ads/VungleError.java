// Stand-in for the Vungle ad SDK's error (the SDK is not served here): a code and its message.
package com.vungle.ads;

public final class VungleError {
    public static final int INVALID_APP_ID = 2;
    public static final int NO_SERVE = 10001;

    private final int code;
    private final String errorMessage;

    public VungleError(int code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
