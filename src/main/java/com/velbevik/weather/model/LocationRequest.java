/*
 * Describes where one weather lookup should look. The inherited Location coordinates are used by
 * default, or city, region and country names when type is changed. The provider string passed to
 * Location is always "weather".
 */
package com.velbevik.weather.model;

import android.location.Location;

import com.velbevik.weather.LocationType;

/**
 * The place of a weather request: its coordinates (a Location, so MapUtils.isValidLocation applies)
 * or names. type is a LocationType constant. primary/secondary/tertiary are city, region and
 * country for the name queries; cityName is the name WeatherLoader falls back to.
 */
public final class LocationRequest extends Location {

    public int type = LocationType.COORDINATES;
    public String cityName;
    public String primary;
    public String secondary;
    public String tertiary;

    public LocationRequest() {
        super("weather");
    }
}
