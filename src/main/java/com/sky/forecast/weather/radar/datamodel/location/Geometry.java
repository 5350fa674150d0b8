/*
 * Holds the place's coordinates, which RefreshablePiece reads to build the forecast request.
 */
package com.sky.forecast.weather.radar.datamodel.location;

public class Geometry {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
