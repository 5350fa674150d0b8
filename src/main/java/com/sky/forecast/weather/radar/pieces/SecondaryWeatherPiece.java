/*
 * Inherits everything from PrimaryWeatherPiece and adds nothing, giving a separate type with the
 * parent's behaviour.
 */
package com.sky.forecast.weather.radar.pieces;

public class SecondaryWeatherPiece extends PrimaryWeatherPiece {
}
