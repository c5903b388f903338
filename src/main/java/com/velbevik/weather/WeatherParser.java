/*
 * Turns OpenWeatherMap JSON responses into WeatherInfo objects. parseCurrentWeather reads a single
 * current-weather object; parseForecast reads the "list" array of an hourly or daily forecast, and
 * all of its entries share one a_2 built from the response's coordinates. Both take description
 * and icon from the first "weather" entry, and toClimateIcon maps the service's icon code to a
 * ClimateIcon whose iconRes is stored. Missing or malformed fields cause exceptions that are
 * swallowed: the current parser then returns null, and the forecast parser returns whatever
 * entries it had finished.
 */
package com.velbevik.weather;

import java.util.ArrayList;

import com.velbevik.weather.model.Temperature;
import com.velbevik.weather.model.WeatherInfo;

import org.mapsforge.a.a.a_2;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherParser {

    public static WeatherInfo parseCurrentWeather(JSONObject jObject) {
        try {
            WeatherInfo weatherInfo = new WeatherInfo();

            // optJSONObject returns null when "main" is absent, so the next line throws and the
            // method returns null. A missing number inside "main" becomes NaN.
            JSONObject mainObj = jObject.optJSONObject("main");

            weatherInfo.temperature = new Temperature(mainObj.optDouble("temp"));
            weatherInfo.tempMax = new Temperature(mainObj.optDouble("temp_max"));
            weatherInfo.tempMin = new Temperature(mainObj.optDouble("temp_min"));
            weatherInfo.humidity = mainObj.optDouble("humidity");

            JSONArray weatherArray = jObject.optJSONArray("weather");
            // Only the first condition entry is used when the service reports several.
            JSONObject jArr = weatherArray.optJSONObject(0);

            weatherInfo.description = jArr.optString("description");
            weatherInfo.iconRes = toClimateIcon(jArr.optString("icon")).iconRes;
            weatherInfo.timestamp = jObject.optLong("dt");

            // valid is set only after every field has been read without an exception.
            weatherInfo.valid = true;
            return weatherInfo;
        } catch (Exception pe) {
        }

        return null;
    }

    /**
     * Codes ending in d are day icons and codes ending in n are night icons. 03 and 04 both map to
     * the plain cloud, and "10n", for example, maps to RAIN_MOON. Any unknown code, including the
     * empty string that optString returns for a missing icon, falls back to the sun.
     */
    private static ClimateIcon toClimateIcon(String openWeatherMapIcon) {
        ClimateIcon result = ClimateIcon.CLIMAT_ICON_SUN;
        if (openWeatherMapIcon.equalsIgnoreCase("01d")) {
            result = ClimateIcon.CLIMAT_ICON_SUN;
        } else if (openWeatherMapIcon.equalsIgnoreCase("02d")) {
            result = ClimateIcon.CLIMAT_ICON_CLOUD_SUN;
        } else if (openWeatherMapIcon.equalsIgnoreCase("03d")) {
            result = ClimateIcon.CLIMAT_ICON_CLOUD;
        } else if (openWeatherMapIcon.equalsIgnoreCase("04d")) {
            result = ClimateIcon.CLIMAT_ICON_CLOUD;
        } else if (openWeatherMapIcon.equalsIgnoreCase("09d")) {
            result = ClimateIcon.CLIMAT_ICON_RAIN;
        } else if (openWeatherMapIcon.equalsIgnoreCase("10d")) {
            result = ClimateIcon.CLIMAT_ICON_RAIN_SUN;
        } else if (openWeatherMapIcon.equalsIgnoreCase("11d")) {
            result = ClimateIcon.CLIMAT_ICON_LIGHTNING;
        } else if (openWeatherMapIcon.equalsIgnoreCase("13d")) {
            result = ClimateIcon.CLIMAT_ICON_SNOW;
        } else if (openWeatherMapIcon.equalsIgnoreCase("50d")) {
            result = ClimateIcon.CLIMAT_ICON_FOG;
        } else if (openWeatherMapIcon.equalsIgnoreCase("01n")) {
            result = ClimateIcon.CLIMAT_ICON_MOON;
        } else if (openWeatherMapIcon.equalsIgnoreCase("02n")) {
            result = ClimateIcon.CLIMAT_ICON_CLOUD_MOON;
        } else if (openWeatherMapIcon.equalsIgnoreCase("03n")) {
            result = ClimateIcon.CLIMAT_ICON_CLOUD;
        } else if (openWeatherMapIcon.equalsIgnoreCase("04n")) {
            result = ClimateIcon.CLIMAT_ICON_CLOUD;
        } else if (openWeatherMapIcon.equalsIgnoreCase("09n")) {
            result = ClimateIcon.CLIMAT_ICON_RAIN;
        } else if (openWeatherMapIcon.equalsIgnoreCase("10n")) {
            result = ClimateIcon.CLIMAT_ICON_RAIN_MOON;
        } else if (openWeatherMapIcon.equalsIgnoreCase("11n")) {
            result = ClimateIcon.CLIMAT_ICON_LIGHTNING;
        } else if (openWeatherMapIcon.equalsIgnoreCase("13n")) {
            result = ClimateIcon.CLIMAT_ICON_SNOW;
        } else if (openWeatherMapIcon.equalsIgnoreCase("50n")) {
            result = ClimateIcon.CLIMAT_ICON_FOG;
        }
        return result;
    }

    public static ArrayList<WeatherInfo> parseForecast(JSONObject jObject, int forecastType) {
        final ArrayList<WeatherInfo> result = new ArrayList<>();
        try {
            final JSONArray ll = jObject.optJSONArray("list");

            // A missing "list" array or an empty object returns an empty list, not null.
            if (ll == null || jObject.length() <= 0)
                return result;

            final a_2 gp;
            // Current-style responses carry "coord" at the top level, while forecast responses
            // nest it under "city". If neither exists, a NullPointerException ends parsing with an
            // empty list.
            if (jObject.has("coord")) {
                final JSONObject jCor = jObject.optJSONObject("coord");
                gp = new a_2(jCor.optDouble("lat"), jCor.optDouble("lon"));
            } else {
                final JSONObject jCor = jObject.optJSONObject("city").optJSONObject("coord");
                gp = new a_2(jCor.optDouble("lat"), jCor.optDouble("lon"));
            }

            for (int i = 0; i < ll.length(); i++) {
                final JSONObject jObjHourly = ll.optJSONObject(i);

                final WeatherInfo weatherInfo = new WeatherInfo(gp);

                // Hourly entries keep their temperatures under "main". Daily entries keep only max
                // and min under "temp" and humidity on the entry itself, so a daily WeatherInfo
                // gets no current temperature.
                if (forecastType == ForecastType.HOURLY) {
                    JSONObject mainObj = jObjHourly.optJSONObject("main");

                    weatherInfo.temperature = new Temperature(mainObj.optDouble("temp"));
                    weatherInfo.tempMax = new Temperature(mainObj.optDouble("temp_max"));
                    weatherInfo.tempMin = new Temperature(mainObj.optDouble("temp_min"));
                    weatherInfo.humidity = mainObj.optDouble("humidity");
                } else if (forecastType == ForecastType.DAILY) {
                    JSONObject mainObj = jObjHourly.optJSONObject("temp");

                    weatherInfo.tempMax = new Temperature(mainObj.optDouble("max"));
                    weatherInfo.tempMin = new Temperature(mainObj.optDouble("min"));
                    weatherInfo.humidity = jObjHourly.optDouble("humidity");
                }
                weatherInfo.timestamp = jObjHourly.optLong("dt");

                JSONArray weatherArray = jObjHourly.optJSONArray("weather");
                JSONObject jArr = weatherArray.optJSONObject(0);

                weatherInfo.description = jArr.optString("description");
                weatherInfo.iconRes = toClimateIcon(jArr.optString("icon")).iconRes;

                // Entries are added one at a time, so if an exception is thrown partway through,
                // the list returned holds only the entries before the failing one.
                result.add(weatherInfo);
            }
        } catch (Exception pe) {
        }
        return result;
    }
}
