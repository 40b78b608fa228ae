// Stand-in for the Vungle ad SDK's init callback (the SDK is not served here).
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();

    void onError(VungleError vungleError);
}
