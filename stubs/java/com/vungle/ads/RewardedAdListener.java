// Stand-in for the Vungle ad SDK's rewarded callbacks (the SDK is not served here): the reward
// comes with onAdRewarded.
package com.vungle.ads;

public interface RewardedAdListener extends BaseAdListener {
    void onAdRewarded(BaseAd baseAd);
}
