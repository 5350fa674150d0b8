package com.sky.forecast.weather.radar.forecast;

/**
 * Implemented by NaviDrawFrag, which sets its lock checkbox from isLockScreen.
 */
public interface LockStateListener {
    void onLockStateChanged(boolean isLockScreen, String tag);
}
