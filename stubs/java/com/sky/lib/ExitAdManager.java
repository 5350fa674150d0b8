// Stand-in for the exit-ad library: shows exit-ad data in a plain dialog,
// or nothing when there is no data.
package com.sky.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ExitAdManager {
    private static boolean adClosed = false;

    public static boolean isAdClosed() {
        return adClosed;
    }

    public static void setAdClosed(boolean closed) {
        adClosed = closed;
    }

    public static boolean showExitAd(Activity activity, int type, String exitAdData, String tag) {
        if (exitAdData == null || exitAdData.isEmpty()) {
            return false;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(exitAdData)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                adClosed = true;
            }
        });
        dialog.show();
        return true;
    }
}
