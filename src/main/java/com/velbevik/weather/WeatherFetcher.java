/*
 * Builds an OpenWeatherMap request URL from a WeatherRequest and downloads the response body as a
 * string. The forecast type picks the endpoint, and the location type picks either a coordinate
 * query or a city query. Units are imperial, the API key is always appended, and a language is
 * appended when set. It returns null when the location is missing or unusable, or when building
 * the URL or downloading throws.
 */
package com.velbevik.weather;

import android.content.Context;

import com.velbevik.api.NetworkUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.weather.model.WeatherRequest;

import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

public final class WeatherFetcher {

    private static final String WEATHER_API_BASE_URI = "https://api.openweathermap.org/data/2.5/";
    private static final String WEATHER_API_KEY = "YOUR_OPENWEATHERMAP_APP_ID";

    public static String fetchWeather(WeatherRequest weatherRequest, Context context) {
        try {
            String weatherUrl = WEATHER_API_BASE_URI;

            // A forecast type other than these three adds no endpoint path to the base URI.
            if (weatherRequest.forecastType == ForecastType.CURRENT) {
                weatherUrl += "weather?";
            } else if (weatherRequest.forecastType == ForecastType.HOURLY) {
                weatherUrl += "forecast/hourly?";
            } else if (weatherRequest.forecastType == ForecastType.DAILY) {
                // The daily endpoint is limited to five entries.
                weatherUrl += "forecast/daily?cnt=5&";
            }

            if (weatherRequest.location == null)
                return null;

            if (weatherRequest.location.type == LocationType.COORDINATES) {
                if (!MapUtils.isValidLocation(weatherRequest.location))
                    return null;

                // Locale.US keeps a dot as the decimal separator whatever the device locale, and
                // four decimals are used, as in lat=59.9139&lon=10.7522.
                weatherUrl += new Formatter(Locale.US).format("lat=%.4f&lon=%.4f", weatherRequest.location.getLatitude(), weatherRequest.location.getLongitude());
            } else if (weatherRequest.location.type == LocationType.CITY_NAME) {
                // A city-name query needs both the primary and secondary parts and is sent as
                // q=primary,secondary.
                if (CommonUtils.isEmpty(weatherRequest.location.primary) || CommonUtils.isEmpty(weatherRequest.location.secondary))
                    return null;

                weatherUrl += String.format("q=%s,%s", URLEncoder.encode(weatherRequest.location.primary, "UTF-8"), URLEncoder.encode(weatherRequest.location.secondary, "UTF-8"));
            } else if (weatherRequest.location.type == LocationType.CITY_COUNTRY) {
                // Uses the tertiary part as the second query term when present; otherwise it
                // queries by primary alone.
                if (!CommonUtils.isEmpty(weatherRequest.location.primary) && !CommonUtils.isEmpty(weatherRequest.location.tertiary))
                    weatherUrl += String.format("q=%s,%s", URLEncoder.encode(weatherRequest.location.primary, "UTF-8"), URLEncoder.encode(weatherRequest.location.tertiary, "UTF-8"));
                else if (!CommonUtils.isEmpty(weatherRequest.location.primary))
                    weatherUrl += String.format("q=%s", URLEncoder.encode(weatherRequest.location.primary, "UTF-8"));
            } else
                return null;

            // Imperial units give temperatures in Fahrenheit. The leading & is safe because every
            // earlier branch ends the URL with a query parameter.
            weatherUrl += "&mode=json&units=imperial&appid=" + WEATHER_API_KEY;
            if (weatherRequest.language != null)
                weatherUrl += "&lang=" + weatherRequest.language;

            return NetworkUtils.downloadFile(
                    weatherUrl,
                    context,
                    false,
                    null,
                    10000,
                    10000
            );
        } catch (Throwable ex) {
            // Catches Throwable, so encoding and network errors are logged and the method falls
            // through to return null.
            AppUtils.logException(ex,false);
        }

        return null;
    }

}
