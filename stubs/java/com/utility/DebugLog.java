// Stand-in for the utility library's logger.
package com.utility;

import android.util.Log;

public class DebugLog {
    public static void loge(String msg) {
        Log.e("DebugLog", String.valueOf(msg));
    }

    public static void loge(Throwable t) {
        Log.e("DebugLog", String.valueOf(t), t);
    }
}
