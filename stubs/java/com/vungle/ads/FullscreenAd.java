// Stand-in for the Vungle ad SDK's full-screen ad (the SDK is not served here), the part that its
// interstitial and rewarded ads share. load takes the bid markup: markup loads, empty markup answers
// no-fill. play runs the ad at once: start, impression, a click, the reward of a rewarded ad, end;
// a played ad is used up.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class FullscreenAd implements BaseAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseAdListener adListener;
    private boolean loaded;

    FullscreenAd(Context context, String placementId) {
    }

    void setListener(BaseAdListener adListener) {
        this.adListener = adListener;
    }

    public void load(String adMarkup) {
        handler.post(() -> {
            if (adMarkup == null || adMarkup.isEmpty()) {
                adListener.onAdFailedToLoad(this, new VungleError(VungleError.NO_SERVE, "No fill"));
                return;
            }
            loaded = true;
            adListener.onAdLoaded(this);
        });
    }

    public boolean canPlayAd() {
        return loaded;
    }

    public void play(Context context) {
        loaded = false;
        handler.post(() -> {
            adListener.onAdStart(this);
            adListener.onAdImpression(this);
            adListener.onAdClicked(this);
            if (adListener instanceof RewardedAdListener) {
                ((RewardedAdListener) adListener).onAdRewarded(this);
            }
            adListener.onAdEnd(this);
        });
    }
}
