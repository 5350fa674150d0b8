/*
 * Static helpers over Android system services, used across screens and services.
 * getCurrentWeatherText is the shared source of display text: NotiSer uses it for the notification
 * and showWeatherOverlay uses it for the overlay, and both take the current address from
 * ApplicationModules. notifyAddressListChanged reposts the notification through NotiSer when the
 * ongoing setting is on. LockActSer calls showWeatherOverlay in lock mode on each screen-off.
 * canDrawOverlays and requestOverlayPermission cover the permission that adding an overlay window
 * needs from Android M.
 */
package com.sky.forecast.weather.radar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.services.NotiSer;
import com.utility.UtilsLib;

/**
 * Device state and the app's system surfaces: network, location, keyboard, overlay, notification.
 */
public class DeviceHelper {

    public static boolean isNetworkConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused, the decor view is used instead, so hiding still has a window
        // token.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        if (visible) {
            manager.showSoftInput(view, 0);
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setColorBackground(Context context, int colorRes, ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(context, colorRes)));
    }

    /**
     * The ongoing notification shows the current address, so it is posted again when it is on.
     */
    public static void notifyAddressListChanged(Context context) {
        if (new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
            context.startService(new Intent(context, NotiSer.class));
        }
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on counts as enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean canDrawOverlays(Context context) {
        // Before M the overlay permission is granted at install, so it reports true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            // Opens the system settings page for this package, and the outcome comes back to the
            // activity under request code 1102; below M nothing happens.
            activity.startActivityForResult(intent, 1102);
        }
    }

    public static void openTodayWeatherNews(Context context) {
        // This is the same overlay as the lock screen, but with a Close button and no unlock
        // broadcast.
        showWeatherOverlay(context, false);
    }

    /**
     * The current address as a title and its weather for this hour as a line.
     */
    public static String[] getCurrentWeatherText(Context context) {
        Address address = ApplicationModules.getCurrentAddress(context);
        // Without a current address, the generic current-location label is used both as the title
        // and as the name to look the hour up by.
        String name = address != null ? address.getFormatted_address() : context.getString(R.string.txt_current_location);
        ApplicationModules.HourlyWeather hour = ApplicationModules.getInstance().getCurrentHourlyWeather(context, name);
        // The temperature is rounded to a whole number, so 21.6 with summary Clear gives "22°
        // Clear"; with no data for the hour, the no-weather text is used.
        String weather = hour != null ? Math.round(hour.temperature) + "° " + hour.summary : context.getString(R.string.txt_no_weather);
        return new String[]{name, weather};
    }

    /**
     * The weather overlay over other apps: today's news, or the lock screen, whose unlock button
     * broadcasts "com.sky.forecast.weather.radar.unlock".
     */
    public static void showWeatherOverlay(final Context context, final boolean lockScreen) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Inflated with no parent because the window manager, not a view group, hosts it.
        final View view = LayoutInflater.from(context).inflate(R.layout.weather_overlay, null);
        String[] weather = getCurrentWeatherText(context);
        ((TextView) view.findViewById(R.id.tv_overlay_address)).setText(weather[0]);
        ((TextView) view.findViewById(R.id.tv_overlay_weather)).setText(weather[1]);
        Button closeButton = view.findViewById(R.id.btn_overlay_close);
        closeButton.setText(lockScreen ? R.string.txt_unlock : R.string.btn_close);
        closeButton.setOnClickListener(v -> {
            // The view is referenced only here, so this button is what removes the full-screen
            // window.
            windowManager.removeView(view);
            if (lockScreen) {
                context.sendBroadcast(new Intent("com.sky.forecast.weather.radar.unlock"));
            }
        });
        // TYPE_APPLICATION_OVERLAY is required for overlays from Android O; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The window is full screen with a translucent pixel format, and flags 0 leave it
        // focusable and touchable.
        windowManager.addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type, 0, PixelFormat.TRANSLUCENT));
    }
}
