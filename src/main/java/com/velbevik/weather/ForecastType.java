/*
 * Integer constants in a class that cannot be instantiated. FORECAST is only an alias, so it
 * compares equal to DAILY.
 */
package com.velbevik.weather;

/**
 * Kinds of weather request (WeatherRequest.forecastType, WeatherParser.parseForecast). FORECAST is
 * the forecast the screens ask for: the daily one (five days, "temp" with min and max per entry).
 */
public final class ForecastType {

    public static final int CURRENT = 0;
    public static final int HOURLY = 1;
    public static final int DAILY = 2;
    /**
     * An alias of DAILY: both equal 2.
     */
    public static final int FORECAST = DAILY;

    private ForecastType() {
    }
}
