// Stand-in for the Google Mobile Ads SDK's network: every load answers "no fill" unless a test
// sets fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class StubAdNetwork {
    /** Only tests set this; then loads fill. */
    public static boolean fill = false;

    /** Answers a load on the main thread: when filling, onLoaded then onAdLoaded; else no fill. */
    static void answer(final AdListener listener, final Runnable onLoaded) {
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (filled) {
                    onLoaded.run();
                }
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(3); // no fill
                }
            }
        });
    }
}
