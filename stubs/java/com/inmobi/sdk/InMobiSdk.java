// Stand-in for the InMobi ad SDK's entry point (the SDK is not served here). init answers for the
// account id it is given (an empty one fails), and getToken gives a bid token made from that
// account id and the partner extras.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.util.Map;

public final class InMobiSdk {
    public enum LogLevel { ERROR, DEBUG }

    private static volatile String accountId;

    private InMobiSdk() {}

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accountId == null || accountId.isEmpty()) {
                listener.onInitializationComplete(new Error("Account id is empty"));
                return;
            }
            InMobiSdk.accountId = accountId;
            listener.onInitializationComplete(null);
        });
    }

    public static boolean isSDKInitialized() {
        return accountId != null;
    }

    public static String getVersion() {
        return "11.1.0";
    }

    public static void setLogLevel(LogLevel level) {
    }

    /** Null before init, as the SDK has no account to bid for. */
    public static String getToken(Map<String, String> extras, String keywords) {
        String account = accountId;
        if (account == null) {
            return null;
        }
        return Base64.encodeToString((account + "|" + extras).getBytes(), Base64.NO_WRAP);
    }
}
