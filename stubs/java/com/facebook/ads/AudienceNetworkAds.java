/* Stand-in for the Facebook Audience Network SDK: written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    /**
     * Does nothing, unlike the SDK, which starts its initialization here.
     */
    public static void initialize(Context context) {
    }

    /** Answers a load on the main thread: loaded when the placement id is set, else an error. */
    static void answer(final Ad ad, final String placementId, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                if (placementId != null && !placementId.isEmpty()) {
                    listener.onAdLoaded(ad);
                } else {
                    listener.onError(ad, new AdError("No placement id"));
                }
            }
        });
    }
}
