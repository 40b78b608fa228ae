// Stand-in for the InMobi ad SDK's info on a loaded ad (the SDK is not served here).
package com.inmobi.ads;

public final class AdMetaInfo {
    AdMetaInfo() {}
}
