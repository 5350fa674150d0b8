/*
 * Reads the platform's status_bar_height dimension in pixels, giving 0 if that resource is not
 * found.
 */
package com.sky.forecast.weather.radar.utils;

import android.content.Context;

public class StatusBarHelper {

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
