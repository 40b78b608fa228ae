// Stand-in for the Vungle ad SDK's banner callbacks (the SDK is not served here).
package com.vungle.ads;

public interface BannerAdListener extends BaseAdListener {
}
