/*
 * Bundles a location and a forecast type for one lookup. The constructor leaves language null, and
 * it is set afterwards when a language is wanted.
 */
package com.velbevik.weather.model;

/**
 * One OpenWeatherMap request (WeatherFetcher.fetchWeather): where, which ForecastType constant and
 * the language of the descriptions (null for the service default).
 */
public final class WeatherRequest {

    public LocationRequest location;
    public int forecastType;
    public String language;

    public WeatherRequest(final LocationRequest location, final int forecastType) {
        this.location = location;
        this.forecastType = forecastType;
    }
}
