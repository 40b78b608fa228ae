// Stand-in for the Meta Audience Network SDK's rewarded interstitial callbacks (the SDK is not
// served here).
package com.facebook.ads;

public interface RewardedInterstitialAdExtendedListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onRewardedInterstitialCompleted();

    void onRewardedInterstitialClosed();

    void onRewardedInterstitialActivityDestroyed();
}
