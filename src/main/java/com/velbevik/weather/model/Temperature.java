/*
 * Keeps one Fahrenheit reading and renders it to a whole degree, either as it is or converted to
 * Celsius. Non-finite values render as a dash.
 */
package com.velbevik.weather.model;

import java.util.Locale;

/**
 * One temperature as WeatherFetcher receives it (units=imperial, so degrees Fahrenheit), shown
 * rounded in either unit. A missing value (NaN) shows as "-".
 */
public final class Temperature {

    private final double fahrenheit;

    public Temperature(final double fahrenheit) {
        this.fahrenheit = fahrenheit;
    }

    public String getFahrenheit() {
        return format(fahrenheit);
    }

    public String getCelsius() {
        // Example: 50°F gives (50 - 32) * 5 / 9 = 10, shown as "10°".
        return format((fahrenheit - 32.0) * 5.0 / 9.0);
    }

    private static String format(final double degrees) {
        if (Double.isNaN(degrees) || Double.isInfinite(degrees)) {
            return "-";
        }
        // Math.round rounds halves up, so 71.5 becomes "72°". Locale.US keeps the digits Western
        // whatever the device locale.
        return String.format(Locale.US, "%d°", Math.round(degrees));
    }
}
