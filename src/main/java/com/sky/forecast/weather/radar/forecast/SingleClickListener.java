/*
 * Subclasses put their work in onSingleClick. onClick is final, so every click passes the
 * one-second filter.
 */
package com.sky.forecast.weather.radar.forecast;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a second click within a second of the last one.
 */
public abstract class SingleClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Zero means no click has been accepted yet. Dropped clicks leave lastClickTime unchanged,
        // so with clicks at 0.0 s, 0.5 s and 1.1 s the second is dropped.
        if (lastClickTime != 0 && now - lastClickTime < 1000) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
