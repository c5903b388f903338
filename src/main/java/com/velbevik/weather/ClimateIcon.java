/*
 * Each constant wraps the WeatherIcon of the same name and keeps a copy of its character. The two
 * enums list their constants in different orders, so their ordinals do not match, and code must go
 * by name or by iconRes.
 */
package com.velbevik.weather;

/**
 * The local icon for an OpenWeatherMap icon code (WeatherParser.toClimateIcon). iconRes is the
 * Climacons glyph the weather views draw (WeatherInfo.iconRes).
 */
public enum ClimateIcon {

    CLIMAT_ICON_SUN(WeatherIcon.CLIMAT_ICON_SUN),
    CLIMAT_ICON_MOON(WeatherIcon.CLIMAT_ICON_MOON),
    CLIMAT_ICON_CLOUD(WeatherIcon.CLIMAT_ICON_CLOUD),
    CLIMAT_ICON_CLOUD_SUN(WeatherIcon.CLIMAT_ICON_CLOUD_SUN),
    CLIMAT_ICON_CLOUD_MOON(WeatherIcon.CLIMAT_ICON_CLOUD_MOON),
    CLIMAT_ICON_RAIN(WeatherIcon.CLIMAT_ICON_RAIN),
    CLIMAT_ICON_RAIN_SUN(WeatherIcon.CLIMAT_ICON_RAIN_SUN),
    CLIMAT_ICON_RAIN_MOON(WeatherIcon.CLIMAT_ICON_RAIN_MOON),
    CLIMAT_ICON_LIGHTNING(WeatherIcon.CLIMAT_ICON_LIGHTNING),
    CLIMAT_ICON_SNOW(WeatherIcon.CLIMAT_ICON_SNOW),
    CLIMAT_ICON_FOG(WeatherIcon.CLIMAT_ICON_FOG);

    public final String iconRes;

    ClimateIcon(final WeatherIcon icon) {
        // Holds the glyph string itself, not an Android resource id.
        this.iconRes = icon.character;
    }
}
