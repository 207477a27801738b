/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Ads.post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                if (Ads.hasId(adUnitId)) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(new LoadAdError("No ad unit id"));
                }
            }
        });
    }

    /** The blank ad is shown and closed at once. */
    public void show() {
        // Closes even if nothing loaded; the SDK shows nothing then.
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
