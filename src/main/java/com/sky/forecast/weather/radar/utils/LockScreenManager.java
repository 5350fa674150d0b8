/*
 * Lazily created singleton that starts LockActSer and reports whether it is running by reading
 * that service's static flag.
 */
package com.sky.forecast.weather.radar.utils;

import android.content.Context;
import android.content.Intent;

import com.sky.forecast.weather.radar.services.LockActSer;

/**
 * Starts the lock-screen service and tells whether it runs.
 */
public class LockScreenManager {
    private static LockScreenManager instance;

    public static LockScreenManager getInstance() {
        if (instance == null) {
            instance = new LockScreenManager();
        }
        return instance;
    }

    public boolean isServiceRunning(Context context) {
        // This is only this process's view of the service: true from its onCreate until its
        // onDestroy.
        return LockActSer.running;
    }

    public void start(Context context) {
        context.startService(new Intent(context, LockActSer.class));
    }
}
