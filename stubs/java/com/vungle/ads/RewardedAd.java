// Stand-in for the Vungle ad SDK's rewarded ad (the SDK is not served here); see FullscreenAd.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends FullscreenAd {
    public RewardedAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(RewardedAdListener adListener) {
        setListener(adListener);
    }
}
