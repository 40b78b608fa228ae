// Stand-in for the InMobi ad SDK's init callback (the SDK is not served here): null error on success.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
