// Stand-in for the Google Mobile Ads SDK: banner view; loads answer "no fill"
// unless a test sets StubAdNetwork.fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK's, takes no request and draws no banner.
     */
    public void loadAd() {
        StubAdNetwork.answer(listener, new Runnable() {
            public void run() {
            }
        });
    }
}
