package com.sky.forecast.weather.radar.internet;

/**
 * Tags a request so the screen's callbacks can tell which kind of lookup replied.
 */
public enum LocationRequestType {
    CURRENT_LOCATION_IP
}
