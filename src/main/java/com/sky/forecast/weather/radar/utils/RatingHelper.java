/*
 * Opens the pro package's store listing, trying the market scheme first.
 */
package com.sky.forecast.weather.radar.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the pro version.
 */
public class RatingHelper {
    private static final String PRO_PACKAGE = "com.sky.forecast.weather.radar.proweather";

    public static void openProVersion(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PRO_PACKAGE)));
        }
    }
}
