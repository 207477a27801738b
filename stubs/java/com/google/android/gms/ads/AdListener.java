/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.google.android.gms.ads;

/** E() reports a closed ad, S() a loaded one. */
public abstract class AdListener {
    public void E() {
    }

    public void S() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
