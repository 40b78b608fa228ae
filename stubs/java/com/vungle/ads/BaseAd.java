// Stand-in for the Vungle ad SDK's common ad type (the SDK is not served here), as its callbacks
// name the ad.
package com.vungle.ads;

public interface BaseAd {
}
