/* Stand-in for the Facebook Audience Network SDK: written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        AudienceNetworkAds.answer(this, placementId, listener);
    }

    /** The blank ad is shown and dismissed at once. */
    public boolean show() {
        // True even after a failed load; the SDK returns false unless an ad is loaded.
        if (listener == null) {
            return false;
        }
        InterstitialAdListener shown = listener;
        shown.onInterstitialDisplayed(this);
        shown.onInterstitialDismissed(this);
        return true;
    }

    public void destroy() {
        listener = null;
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public class InterstitialAdConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }
}
