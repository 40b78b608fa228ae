// Stand-in for the Vungle ad SDK's banner view (the SDK is not served here). load takes the bid
// markup: markup loads, empty markup answers no-fill; a loaded banner then reports its start,
// impression and a click. The view sizes itself to its ad size.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class VungleBannerView extends FrameLayout implements BaseAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdListener adListener;

    public VungleBannerView(Context context, String placementId, VungleAdSize adSize) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
    }

    public void setAdListener(BannerAdListener adListener) {
        this.adListener = adListener;
    }

    public void load(String adMarkup) {
        handler.post(() -> {
            if (adListener == null) {
                return;
            }
            if (adMarkup == null || adMarkup.isEmpty()) {
                adListener.onAdFailedToLoad(this, new VungleError(VungleError.NO_SERVE, "No fill"));
                return;
            }
            adListener.onAdLoaded(this);
            adListener.onAdStart(this);
            adListener.onAdImpression(this);
            adListener.onAdClicked(this);
        });
    }

    public void finishAd() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
