// Stand-in for the Meta Audience Network SDK's rewarded interstitial ad (the SDK is not served
// here). loadAd takes the bid from its config: a bid loads, an empty one answers no-fill. show plays
// the ad at once: impression, a click, completed (the reward), closed, then its activity is
// destroyed; a shown ad is invalidated.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedInterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedInterstitialAdExtendedListener listener;
    private boolean loaded;
    private boolean invalidated;

    /**
     * Context and placement id are ignored here, while the Audience Network SDK loads the ad for
     * that placement.
     */
    public RewardedInterstitialAd(Context context, String placementId) {
    }

    public RewardedInterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedInterstitialAdLoadConfigBuilder();
    }

    public void loadAd(RewardedInterstitialLoadAdConfig config) {
        listener = config.listener;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            // Any non-empty bid loads here with no network request, unlike the SDK, which fetches
            // the ad and can fail for other reasons.
            if (config.bid == null || config.bid.isEmpty()) {
                listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                return;
            }
            loaded = true;
            invalidated = false;
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public boolean show() {
        invalidated = true;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            listener.onLoggingImpression(this);
            listener.onAdClicked(this);
            listener.onRewardedInterstitialCompleted();
            listener.onRewardedInterstitialClosed();
            listener.onRewardedInterstitialActivityDestroyed();
        });
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    public static final class RewardedInterstitialLoadAdConfig {
        final RewardedInterstitialAdExtendedListener listener;
        final String bid;

        RewardedInterstitialLoadAdConfig(RewardedInterstitialAdExtendedListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static final class RewardedInterstitialAdLoadConfigBuilder {
        private RewardedInterstitialAdExtendedListener listener;
        private String bid;

        public RewardedInterstitialAdLoadConfigBuilder withAdListener(RewardedInterstitialAdExtendedListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedInterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedInterstitialLoadAdConfig build() {
            return new RewardedInterstitialLoadAdConfig(listener, bid);
        }
    }
}
