/*
 * Public static fields that other code reads and can reassign at run time. The IP lookup and
 * forecast requests read their address when each request is built, so a change affects later
 * requests only.
 */
package com.sky.forecast.weather.radar;

/**
 * App settings. The three server addresses default to this machine, where the stand-in server of
 * stubs/server answers; tests point them at their own port.
 */
public class AppConfig {
    public static boolean adsEnabled = true, isProVersion = false;
    public static String ipLookupUrl = "http://localhost:8089/ip";
    public static String forecastUrl = "http://localhost:8089/forecast";
    public static String radarUrl = "http://localhost:8089/radar";
}
