/*
 * A plain holder filled field by field by its caller. The constructor chosen sets isNow. A current
 * reading keeps a null position, and a forecast entry keeps the position it was built with.
 */
package com.velbevik.weather.model;

import org.mapsforge.a.a.a_2;

/**
 * One weather condition as WeatherParser reads it. The no-argument constructor makes the current
 * condition ("now": one temperature); the one with a point makes a forecast entry (min - max).
 * iconRes is the Climacons glyph; timestamp is in epoch seconds.
 */
public final class WeatherInfo {

    public Temperature temperature;
    public Temperature tempMax;
    public Temperature tempMin;
    public double humidity;
    public String description;
    public String iconRes;
    public long timestamp;
    /**
     * Starts false in both constructors; neither of them sets it.
     */
    public boolean valid;
    public boolean isNow;
    public a_2 position;

    public WeatherInfo() {
        this.isNow = true;
    }

    public WeatherInfo(final a_2 position) {
        this.position = position;
        this.isNow = false;
    }
}
