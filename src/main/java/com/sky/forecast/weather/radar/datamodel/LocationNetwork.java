/*
 * Gson fills these fields by matching their names in the reply. The reply's country_code has no
 * field and is skipped, and a missing latitude or longitude stays 0.0.
 */
package com.sky.forecast.weather.radar.datamodel;

/**
 * The IP-lookup reply: {"city":..,"country":..,"country_code":..,"latitude":..,"longitude":..}.
 */
public class LocationNetwork {
    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
