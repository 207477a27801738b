/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Answers every load on the main thread, as the SDK does. */
public class Ads {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean hasId(String id) {
        return id != null && !id.isEmpty();
    }
}
