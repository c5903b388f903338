/*
 * Each constant holds the one-character string the icon font draws as that glyph. ClimateIcon
 * copies these strings by name.
 */
package com.velbevik.weather;

/**
 * Glyphs of the Climacons font (assets/fonts/Climacons.ttf, FontProvider.getClimaconsFont): each
 * constant holds the character the font draws as that icon.
 */
public enum WeatherIcon {

    CLIMAT_ICON_CLOUD("!"),
    CLIMAT_ICON_CLOUD_SUN("\""),
    CLIMAT_ICON_CLOUD_MOON("#"),
    CLIMAT_ICON_RAIN("$"),
    CLIMAT_ICON_RAIN_SUN("%"),
    CLIMAT_ICON_RAIN_MOON("&"),
    CLIMAT_ICON_SNOW("9"),
    CLIMAT_ICON_FOG("<"),
    CLIMAT_ICON_LIGHTNING("F"),
    CLIMAT_ICON_SUN("I"),
    CLIMAT_ICON_MOON("N");

    /**
     * A plain String, so it is drawn with the icon font set on the view.
     */
    public final String character;

    WeatherIcon(final String character) {
        this.character = character;
    }
}
