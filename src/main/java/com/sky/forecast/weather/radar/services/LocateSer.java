/*
 * One-shot service that gets a location fix, turns it into an Address and publishes it.
 * onStartCommand uses the last known GPS fix, then the network one. Only when both are missing
 * does it ask a provider for a single update on the main looper, so the service stays alive until
 * that callback. onLocationFound names the fix, stores it under KEY_OBJECT_ADDRESS, flags current
 * weather for refresh, broadcasts the location-service action and stops the service. A failure to
 * reach the location manager, such as a missing permission, is logged and also stops it.
 */
package com.sky.forecast.weather.radar.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.Geometry;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.freeweather.R;
import com.utility.DebugLog;

import java.util.List;

/**
 * Finds the device's location, names it with the Geocoder, stores it as the current address and
 * broadcasts that the addresses changed.
 */
public class LocateSer extends Service {

    /**
     * The caller's intent decides which component starts; this service reads no extras from it.
     */
    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (last != null) {
                onLocationFound(last);
            } else {
                // GPS is preferred whenever it is enabled; otherwise the network provider is
                // asked.
                String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                locationManager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        onLocationFound(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            stopSelf();
        }
        // The service is not restarted after being killed; the next start call begins a fresh
        // lookup.
        return START_NOT_STICKY;
    }

    private void onLocationFound(Location location) {
        // A new fix is named afresh: one the Geocoder can't name is txt_current_location.
        Address current = new Address();
        try {
            List<android.location.Address> found = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                // Only the first geocoder result is used, and it yields locality,country.
                current.setFormatted_address(found.get(0).getLocality() + "," + found.get(0).getCountryName());
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        if (current.getFormatted_address() == null || current.getFormatted_address().isEmpty()) {
            current.setFormatted_address(getString(R.string.txt_current_location));
        }
        current.setGeometry(new Geometry(new com.sky.forecast.weather.radar.datamodel.location.Location(location.getLatitude(), location.getLongitude())));
        // Stored before the broadcast goes out, so receivers are notified only after the new
        // address has been handed to storage.
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", this);
        PreferenceHelper.saveKeyWeatherDataCurAllChange(this, ApplicationModules.IS_NEED_UPDATE_CURRENT);
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only; binding is not supported.
        return null;
    }
}
