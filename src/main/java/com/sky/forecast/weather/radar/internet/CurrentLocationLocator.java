/*
 * Sends one GET to the IP lookup address through the shared Volley queue and passes the raw reply
 * text to the screen, with the request type and the URL used. On failure it first reports the
 * Volley error, then a status code and a not-found message. isRequesting is true from the send
 * until either callback runs.
 */
package com.sky.forecast.weather.radar.internet;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.sky.forecast.weather.radar.AppConfig;
import com.sky.forecast.weather.radar.freeweather.R;
import com.sky.forecast.weather.radar.screens.BaseScreen;

/**
 * Looks up the current location from the device's IP address and reports to the screen.
 */
public class CurrentLocationLocator {
    private final BaseScreen screen;
    private boolean requesting = false;

    public CurrentLocationLocator(BaseScreen screen) {
        this.screen = screen;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestLocation(Context context) {
        requesting = true;
        // The address is read once, so the URL reported with the reply is the one actually
        // requested.
        final String url = AppConfig.ipLookupUrl;
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            requesting = false;
            screen.onRequestSuccess(LocationRequestType.CURRENT_LOCATION_IP, response, url);
        }, error -> {
            requesting = false;
            screen.onErrorResponse(error);
            // The code is -1 when no HTTP response arrived, such as on a timeout or with no
            // connection.
            int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
            screen.onRequestError(LocationRequestType.CURRENT_LOCATION_IP, code, context.getString(R.string.msg_location_not_found));
        });
        BaseApplication.getRequestQueue().add(request);
    }
}
