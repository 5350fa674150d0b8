/*
 * Common activity base: the success callback is empty for subclasses to override, request and
 * Volley errors are only logged, and back presses go through onBackAction, which finishes the
 * screen unless a subclass overrides it.
 */
package com.sky.forecast.weather.radar.screens;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sky.forecast.weather.radar.internet.LocationRequestType;
import com.utility.DebugLog;

/**
 * Base of the app's screens: request callbacks and the back action.
 */
public class BaseScreen extends AppCompatActivity implements Response.ErrorListener {

    public Context getContext() {
        return this;
    }

    public void onRequestSuccess(LocationRequestType requestType, String response, String action) {
    }

    public void onRequestError(LocationRequestType requestType, int code, String message) {
        DebugLog.loge(requestType + " " + code + ": " + message);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DebugLog.loge(error);
    }

    @Override
    public void onBackPressed() {
        // Sending back through onBackAction lets a screen such as RadarScreen set a result before
        // finishing without overriding onBackPressed.
        onBackAction();
    }

    public void onBackAction() {
        finish();
    }
}
