// Stand-in for the InMobi ad SDK's banner view (the SDK is not served here). load takes the bid
// markup: markup loads, empty markup answers no-fill; a loaded banner then reports its impression
// and a click.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Collections;
import java.util.Map;

public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void setAnimationType(AnimationType animationType) {
    }

    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load(byte[] markup) {
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (markup == null || markup.length == 0) {
                InMobiAdRequestStatus noFill = new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill");
                listener.onAdFetchFailed(this, noFill);
                listener.onAdLoadFailed(this, noFill);
                return;
            }
            AdMetaInfo info = new AdMetaInfo();
            listener.onAdFetchSuccessful(this, info);
            listener.onAdLoadSucceeded(this, info);
            listener.onAdImpression(this);
            listener.onAdClicked(this, Collections.emptyMap());
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
