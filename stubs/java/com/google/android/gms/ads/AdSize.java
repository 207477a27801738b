/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public final int height;

    public AdSize(int height) {
        this.height = height;
    }

    /** The adaptive banner size for a width in dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Width ignored, unlike the SDK.
        return new AdSize(50);
    }
}
