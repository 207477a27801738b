/* Stand-in for the Facebook Audience Network SDK: written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
