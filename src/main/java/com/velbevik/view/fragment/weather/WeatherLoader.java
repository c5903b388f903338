/*
 * Builds a WeatherData for a place from a JSON cache file when it is fresh enough, and from
 * WeatherFetcher otherwise. load picks a location: the given one, or the center of the place's
 * bounding box when a dao is supplied and the location is missing or outside the box. When no
 * valid location remains, it requests the weather by city name. It then reads the cache named by
 * cityName and language, discards it by age or distance, and fetches first the current condition
 * and then the forecast when they are missing and the device is online. It writes the cache back
 * when anything was fetched, and returns null on any exception.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;

import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.weather.ForecastType;
import com.velbevik.weather.LocationType;
import com.velbevik.weather.WeatherFetcher;
import com.velbevik.weather.WeatherParser;
import com.velbevik.weather.model.LocationRequest;
import com.velbevik.weather.model.WeatherRequest;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.mapsforge.a.a.a_2;

public final class WeatherLoader {

	//**********************************************************************************************
	// Api

    public static WeatherFragment.WeatherData load(
                final Location location
                , final MtripDao dao
                , final String cityName
                , final Context context) {

		try {
			final WeatherFragment.WeatherData weatherData = new WeatherFragment.WeatherData();

			// This may be replaced by the bounding-box center below; the caller's Location is not
			// modified.
			Location userLocation = location;

			final LocationRequest locationRequest = new LocationRequest();
			locationRequest.type = LocationType.COORDINATES;
			a_2 center = null;

			if (dao != null) {
				// cityName is used as the sku for the box lookup.
				final BoundingBox box = BoundingBox.findBySku(cityName, dao);

				// The box center is used when there is no location, or when the location lies
				// outside a found box. With no box and no location, the location stays null.
				if (userLocation == null
						|| (box != null && !box.containsPoint(userLocation.getLatitude(), userLocation.getLongitude()))) {
					center = box != null ? box.getCenter() : null;

					if (center != null) {
						userLocation = new Location("gps");
						userLocation.setLatitude(center.getLatitude());
						userLocation.setLongitude(center.getLongitude());
					}
				}
			}

			// Without a valid location, the request goes by name. A cityName of
			// "new_zealand_frogs", in any case, is sent as "new zealand"; any other name is sent
			// as given.
			if (userLocation == null || !MapUtils.isValidLocation(userLocation)) {
				locationRequest.type = LocationType.CITY_NAME;
				locationRequest.cityName = "new_zealand_frogs".equalsIgnoreCase(cityName)
												? "new zealand"
												: cityName;
			} else {
				locationRequest.setLatitude(userLocation.getLatitude());
				locationRequest.setLongitude(userLocation.getLongitude());
			}

			final WeatherRequest request = new WeatherRequest(locationRequest, ForecastType.CURRENT);
			// The language comes from the app locale and also goes into the cache file name, so
			// each language has its own cache.
			request.language = AppSettings.getInstance(context).locale.getLanguage();

			// One cache file per cityName and language. For example, cityName "x" with language
			// "en" uses the path for "x_weather_en".
			final String cache = StoragePaths.getInstance(context)
                    .getWeatherCachePath(cityName + "_weather_" + request.language);

			// Starts as an empty object, so the puts below work even when no file exists.
			JSONObject cached = new JSONObject();
            File file = new File(cache);
			if (file.exists()) {
				try {
					cached = new JSONObject(CommonUtils.readStreamToString(new FileInputStream(cache)));
					// optLong gives 0 for a missing key, which leads to the branch that discards
					// the file.
					long lastFetch = cached.optLong("last_fetch_" + cityName);
                    if (lastFetch > 0) {
                        // The difference between the stored time and now, in minutes. For example,
                        // a fetch 45 minutes ago is kept offline but discarded online, and one 130
                        // minutes ago is always discarded.
                        long lastFetchDelta = CommonUtils.secondsBetween(
                                            CommonUtils.toMillisOrMinusOne(lastFetch)
                                            , CommonUtils.toMillisOrMinusOne(System.currentTimeMillis() / 1000)) / 60;

                        // data expire after 2 hours offline

                        if (lastFetchDelta > 120) {
                            cached = new JSONObject();
                            new File(cache).delete();
                        } else {
                            // data expire after 30 minutes if online
                            if (lastFetchDelta > 30 && AppUtils.isOnline(context)) {
                                cached = new JSONObject();
                                new File(cache).delete();
                            } else {
                                // A cache for a request by name is used without any distance
                                // check.
                                if (locationRequest.type == LocationType.CITY_NAME) {
                                    if (cached.has("current_condition_" + cityName)) {
                                        weatherData.currentCondition = WeatherParser.parseCurrentWeather(cached
                                                .optJSONObject("current_condition_" + cityName));
                                    }

                                    if (cached.has("weather_forcast_" + cityName)) {
                                        weatherData.forecasts = WeatherParser.parseForecast(cached
                                                        .optJSONObject("weather_forcast_" + cityName)
                                                , ForecastType.FORECAST);
                                    }
                                } else {
                                    // optDouble gives NaN for a missing key. In that case nothing
                                    // is read from the cache, and the fetch below runs when
                                    // online.
                                    final double lat = cached.optDouble("USER_LOCATION_LAT_KEY_" + cityName);
                                    final double lng = cached.optDouble("USER_LOCATION_LON_KEY_" + cityName);


                                    if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                                        final a_2 cachedPoint = new a_2(lat, lng);

                                        // The cache is discarded when the stored point is more
                                        // than 20000.0 from the current location, as measured by
                                        // MapUtils.safeDistance.
                                        if (userLocation != null
                                                && MapUtils.safeDistance(cachedPoint, new a_2(userLocation))
                                                > 20000.0) {
                                            cached = new JSONObject();
                                            new File(cache).delete();
                                        } else {
                                            if (cached.has("current_condition_" + cityName)) {
                                                weatherData.currentCondition = WeatherParser.parseCurrentWeather(cached
                                                        .optJSONObject("current_condition_" + cityName));
                                            }

                                            if (cached.has("weather_forcast_" + cityName)) {
                                                weatherData.forecasts = WeatherParser.parseForecast(cached
                                                                .optJSONObject("weather_forcast_" + cityName)
                                                        , ForecastType.FORECAST);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        cached = new JSONObject();
                        new File(cache).delete();
                    }
				} catch (Exception e) {
					cached = new JSONObject();
				}
			}

			final WeatherFetcher fetcher = new WeatherFetcher();
			boolean update = false;

			// The current condition is fetched only when the cache gave none and the device is
			// online. Offline with no usable cache, an empty WeatherData is returned, and
			// showWeather hides the fragment.
			if (null == weatherData.currentCondition && AppUtils.isOnline(context)) {
				if (userLocation == null && locationRequest.type == LocationType.COORDINATES) {
					return null;
				}

				request.forecastType = ForecastType.CURRENT;
				final JSONObject weatherRaw = new JSONObject(fetcher.fetchWeather(request, context));

				// The time is stored in seconds, matching how it is read back above.
				cached.put("last_fetch_" + cityName, System.currentTimeMillis() / 1000);
				cached.put("current_condition_" + cityName, weatherRaw);
				weatherData.currentCondition = WeatherParser.parseCurrentWeather(weatherRaw);

				update = true;
			}

			// The forecast is fetched only once a current condition exists. It reuses the same
			// request with only the forecast type changed.
			if (null != weatherData.currentCondition
					&& null == weatherData.forecasts
					&& AppUtils.isOnline(context)) {
				if (userLocation == null && locationRequest.type == LocationType.COORDINATES) {
					return null;
				}

				request.forecastType = ForecastType.FORECAST;
				final JSONObject weatherRaw = new JSONObject(fetcher.fetchWeather(request, context));

				cached.put("weather_forcast_" + cityName, weatherRaw);
				weatherData.forecasts = WeatherParser.parseForecast(weatherRaw, request.forecastType);

				update = true;
			}

			// The cache is written only after a fetch with a current condition. The language and
			// location are stored with it so the next call can check distance.
			if (update && weatherData.currentCondition != null) {
                cached.put("LANGUAGES_KEY_" + cityName, request.language);

				if (userLocation != null) {
					cached.put("USER_LOCATION_LAT_KEY_" + cityName, userLocation.getLatitude());
					cached.put("USER_LOCATION_LON_KEY_" + cityName, userLocation.getLongitude());
				}

				CommonUtils.writeTextFile(cache, cached.toString());
			}

			return weatherData;
		} catch (Exception e) {
			AppUtils.logException(e, false);

			// Any failure, including a fetch or parse error, gives null, and callers hide the
			// weather view.
			return null;
		}
	}
}
