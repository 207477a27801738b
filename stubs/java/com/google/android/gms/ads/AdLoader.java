/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/** Delivers the requested number of blank native ads, one post each. */
public class AdLoader {
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adListener;
    private final AdListener listener;
    private int pending;

    AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        adListener = builder.adLoadedListener;
        listener = builder.listener;
    }

    public boolean isLoading() {
        return pending > 0;
    }

    /**
     * This stub posts one blank ad per count with no cap, unlike the SDK, which loads at most
     * five.
     */
    public void loadAds(AdRequest request, int count) {
        pending += count;
        for (int i = 0; i < count; i++) {
            Ads.post(new Runnable() {
                public void run() {
                    pending--;
                    if (Ads.hasId(adUnitId)) {
                        adListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
                    } else if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError("No ad unit id"));
                    }
                }
            });
        }
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adLoadedListener;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            adLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub ignores the options, unlike the Google Mobile Ads SDK, which applies them to
         * the native ads it requests.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
