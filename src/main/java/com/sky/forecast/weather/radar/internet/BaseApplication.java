/*
 * Created before any activity. onCreate builds the one Volley queue that request code reaches
 * through getRequestQueue and writes first-run defaults. Activities report their visibility
 * through activityResumed and activityPaused, and isActivityVisible reads the flag they set.
 */
package com.sky.forecast.weather.radar.internet;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: tracks whether an activity is visible, writes first-run defaults and holds the
 * one Volley request queue.
 */
public class BaseApplication extends Application {
    private static boolean activityVisible;
    private static RequestQueue requestQueue;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Null until onCreate has run.
     */
    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestQueue = Volley.newRequestQueue(this);
        // First run: the GPS settings dialog is still to be offered, and current location is on.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : new String[]{"KEY_FIRT_SETTINGS", "KEY_CURRENT_LOCATION"}) {
            // Only missing keys are written, so a false the user saved is never overwritten.
            if (!preferences.contains(key)) {
                editor.putBoolean(key, true);
            }
        }
        // One apply commits both defaults together.
        editor.apply();
    }
}
