// Stand-in for the Vungle ad SDK's interstitial ad (the SDK is not served here); see FullscreenAd.
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends FullscreenAd {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(InterstitialAdListener adListener) {
        setListener(adListener);
    }
}
