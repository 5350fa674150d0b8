/*
 * Keeps a screen-off receiver registered for as long as the service lives. That lifetime is
 * exposed through the static running flag, which LockScreenManager reads.
 */
package com.sky.forecast.weather.radar.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.sky.forecast.weather.radar.utils.DeviceHelper;

/**
 * While running, shows the weather overlay as the lock screen each time the screen goes off.
 */
public class LockActSer extends Service {
    /**
     * Reflects this process only: true from onCreate until onDestroy, and reset whenever the
     * process restarts.
     */
    public static boolean running = false;
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceHelper.showWeatherOverlay(LockActSer.this, true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Screen-off is delivered only to receivers registered at run time, which is why the
        // receiver is registered here rather than declared statically.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it, and onCreate registers the
        // receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
