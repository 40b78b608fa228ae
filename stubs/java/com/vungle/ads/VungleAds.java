// Stand-in for the Vungle ad SDK's entry point (the SDK is not served here). init answers for the
// app id it is given (an empty one fails), and getBiddingToken gives a bid token made from that app
// id once the SDK is initialized.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

public final class VungleAds {
    private static volatile String appId;

    private VungleAds() {}

    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.isEmpty()) {
                listener.onError(new VungleError(VungleError.INVALID_APP_ID, "App id is empty"));
                return;
            }
            VungleAds.appId = appId;
            listener.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return appId != null;
    }

    public static String getSdkVersion() {
        return "7.6.1";
    }

    public static void getBiddingToken(Context context, BidTokenCallback callback) {
        String app = appId;
        if (app == null) {
            callback.onBidTokenError("SDK not initialized");
            return;
        }
        callback.onBidTokenCollected(Base64.encodeToString(app.getBytes(), Base64.NO_WRAP));
    }
}
