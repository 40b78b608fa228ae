// Stand-in for the Vungle ad SDK's bid token callback (the SDK is not served here).
package com.vungle.ads;

public interface BidTokenCallback {
    void onBidTokenCollected(String bidToken);

    void onBidTokenError(String errorMessage);
}
