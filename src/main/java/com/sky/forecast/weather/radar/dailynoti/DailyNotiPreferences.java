/*
 * A static getter and setter for one boolean preference. A user who never chose reads as true, so
 * the daily news starts on.
 */
package com.sky.forecast.weather.radar.dailynoti;

import android.content.Context;

import com.utility.SharedPreference;

/**
 * Whether today's weather news is shown; on by default.
 */
public class DailyNotiPreferences {
    private static final String KEY_DAILY_NOTI_ENABLED = "KEY_DAILY_NOTI_ENABLED";

    public static boolean isEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_DAILY_NOTI_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, KEY_DAILY_NOTI_ENABLED, enabled);
    }
}
