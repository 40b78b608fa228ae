// Stand-in for the Meta Audience Network SDK's ad type (the SDK is not served here), as its
// callbacks name the ad.
package com.facebook.ads;

public interface Ad {
}
