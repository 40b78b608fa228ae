// Stand-in for the InMobi ad SDK's full-screen ad (the SDK is not served here; rewarded placements
// use it too). load takes the bid markup: markup loads, empty markup answers no-fill. show plays the
// ad at once: displayed, impression, a click, the placement's rewards, dismissed; a shown ad is used
// up.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Collections;
import java.util.Map;

public class InMobiInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void load(byte[] markup) {
        handler.post(() -> {
            if (markup == null || markup.length == 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill"));
                return;
            }
            ready = true;
            listener.onAdLoadSucceeded(this, new AdMetaInfo());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        handler.post(() -> {
            listener.onAdDisplayed(this, new AdMetaInfo());
            listener.onAdImpression(this);
            listener.onAdClicked(this, Collections.emptyMap());
            listener.onRewardsUnlocked(this, Collections.emptyMap());
            listener.onAdDismissed(this);
        });
    }
}
