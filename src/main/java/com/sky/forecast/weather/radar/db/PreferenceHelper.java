/*
 * Wraps the default SharedPreferences. It handles boolean settings through instance methods,
 * objects stored as Gson JSON strings, and timestamps that throttle two kinds of ad. Every write
 * uses apply, so the in-memory value changes at once and reaches disk later. The ad checks compare
 * the wall-clock time now with the last stored show time against fixed intervals.
 */
package com.sky.forecast.weather.radar.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Reads and writes the app's settings in the default SharedPreferences.
 */
public class PreferenceHelper {
    /**
     * 10 minutes is 600_000 ms between open-app ads, and 2 minutes is 120_000 ms between gift ads.
     */
    private static final long OPEN_APP_AD_INTERVAL = 10 * 60 * 1000L;
    private static final long GIFT_AD_INTERVAL = 2 * 60 * 1000L;

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanSPR(String key, Context context) {
        // Keys that were never written read as false.
        return getBooleanSPR(key, context, false);
    }

    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        preferences(context).edit().putString(key, new Gson().toJson(object)).apply();
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = preferences(context).getString(key, null);
        // Returns null when the key is absent. Otherwise Gson builds an object of the given type,
        // which callers cast.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static boolean canShowAdsOPA(Context context) {
        // With no stored time the default 0 makes the difference the whole current time, so the
        // first check passes. If the last show was at t, a check at t + 9 min gives 540_000, which
        // is less than 600_000, so it returns false.
        return System.currentTimeMillis() - preferences(context).getLong("KEY_TIME_SHOW_ADS_OPA", 0) >= OPEN_APP_AD_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        preferences(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    public static boolean canShowAdsGift(Context context) {
        return System.currentTimeMillis() - preferences(context).getLong("KEY_TIME_SHOW_ADS_GIFT", 0) >= GIFT_AD_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        preferences(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    /**
     * ApplicationModules.IS_NEED_UPDATE_CURRENT marks the current location's weather for a new fetch.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, String value) {
        preferences(context).edit().putString("KEY_WEATHER_DATA_CUR_ALL_CHANGE", value).apply();
    }

    public static String getKeyWeatherDataCurAllChange(Context context) {
        // A missing key reads as empty, the same value written to clear the flag after the current
        // location's weather is fetched.
        return preferences(context).getString("KEY_WEATHER_DATA_CUR_ALL_CHANGE", "");
    }
}
