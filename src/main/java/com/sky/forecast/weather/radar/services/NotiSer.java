/*
 * Builds and posts the ongoing weather notification, then stops at once. The notification stays
 * because it is posted through NotificationManager rather than tied to the service. Each start
 * reposts under NOTIFICATION_ID and replaces the previous one, which is how DeviceHelper refreshes
 * it after address changes.
 */
package com.sky.forecast.weather.radar.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.utils.DeviceHelper;

/**
 * Posts the ongoing notification: the current address and its weather for this hour.
 */
public class NotiSer extends Service {
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "ongoing";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating an existing channel again has no effect, so
        // repeating it on every start changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.lbl_notification_ongoing), NotificationManager.IMPORTANCE_LOW));
        }
        // Index 0 is the title (the place name) and index 1 is the weather line.
        String[] weather = DeviceHelper.getCurrentWeatherText(this);
        // Tapping the notification opens MainScreen.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainScreen.class), 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(weather[0])
                .setContentText(weather[1])
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
