/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** The banner: a plain view that shows that a blank banner loaded. */
public class AdView extends TextView {
    private String adUnitId;
    private AdListener listener;
    private boolean loading;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#455a64"));
        setTextColor(Color.WHITE);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize size) {
        setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        Ads.post(new Runnable() {
            public void run() {
                loading = false;
                // Without a listener nothing is shown, unlike the SDK, which shows the ad either
                // way.
                if (listener == null) {
                    return;
                }
                if (Ads.hasId(adUnitId)) {
                    setText("Ad");
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(new LoadAdError("No ad unit id"));
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public boolean isLoading() {
        return loading;
    }

    public void pause() {
    }

    public void resume() {
    }
}
