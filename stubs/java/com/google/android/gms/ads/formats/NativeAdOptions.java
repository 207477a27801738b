/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        /** An int option of the request; the blank ads ignore it. */
        public Builder d(int placement) {
            return this;
        }

        /** A boolean option of the request; the blank ads ignore it. */
        public Builder e(boolean muted) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
