/*
 * Stores the given country under KEY_COUNTRY in the default shared preferences; apply writes it to
 * disk asynchronously.
 */
package com.sky.forecast.weather.radar.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers the country of the last IP lookup.
 */
public class CountryTracker {

    public static void saveCountry(Context context, String country) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_COUNTRY", country).apply();
    }
}
