// Stand-in for the Google Mobile Ads SDK: full-screen ad; loads answer "no fill"
// unless a test sets StubAdNetwork.fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        StubAdNetwork.answer(listener, new Runnable() {
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Unlike the SDK, opens no full-screen ad: it calls onAdOpened, then posts onAdClosed.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        if (listener != null) {
            listener.onAdOpened();
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
