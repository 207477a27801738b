/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.google.android.gms.ads.formats;

/** A blank native ad: empty texts and no image. */
public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** body */
    public String b() {
        return "";
    }

    /** call to action */
    public String c() {
        return "";
    }

    /** headline */
    public String d() {
        return "";
    }

    /** icon */
    public a.b e() {
        return null;
    }
}
