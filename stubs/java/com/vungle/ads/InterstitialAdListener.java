// Stand-in for the Vungle ad SDK's interstitial callbacks (the SDK is not served here).
package com.vungle.ads;

public interface InterstitialAdListener extends BaseAdListener {
}
