/*
 * A WeatherFragment for one named place, given as a title and coordinates. newInstance stores a
 * normalized name key, the title, the center and WEATHER_SHOW_NOW in the arguments. loadWeather
 * and update each start a TransportWeatherTask, passing a Location when the coordinates are valid
 * and no argument otherwise. The task calls WeatherLoader.load without a database and passes the
 * result to showWeather. The inherited loading flag stops a second loadWeather until showWeather
 * clears it, but update does not check the flag.
 */
package com.velbevik.view.fragment.weather;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.weather.WeatherIcon;

public class TransportWeatherFragment extends WeatherFragment {

    //********************************************************************************************
    // Statics

    public static TransportWeatherFragment newInstance(String title, double lat, double lng) {
        final TransportWeatherFragment fragment = new TransportWeatherFragment();

        final Bundle arguments = new Bundle();
        // "mess" holds the normalized name that the task uses as WeatherLoader's cityName, which
        // is the cache key. The raw title is kept under "title_key" for display.
        arguments.putString("mess", GuideUtils.normalizeFileName(title));
        arguments.putString("title_key", title);
        arguments.putDouble("center_latitude_key", lat);
        arguments.putDouble("center_longitude_key", lng);
        // With WEATHER_SHOW_NOW set, showWeather puts the current condition into the forecast row
        // instead of the header.
        arguments.putBoolean("WEATHER_SHOW_NOW", true);

        fragment.setArguments(arguments);

        return fragment;
    }

    //********************************************************************************************
    // Life cycle

    @Override
    public final void loadWeather() {

        // The flag is set here and cleared in the finally block of showWeather, so calls made
        // while a load is pending start no new task.
        if (loading) {
            return;
        }

        loading = true;

        final Bundle arguments = getArguments();

        // getDouble gives 0.0 for a missing key, and MapUtils.isValidCoordinate then decides
        // whether a Location is sent.
        double centerLat = arguments.getDouble("center_latitude_key");
        double centerLng = arguments.getDouble("center_longitude_key");

        if (MapUtils.isValidCoordinate(centerLat, centerLng)) {
            // The provider string is only a label; the Location just carries the two coordinates.
            final Location location = new Location("network");

            location.setLatitude(centerLat);
            location.setLongitude(centerLng);

            new TransportWeatherTask().execute(location);
        } else {
            // With no Location and no database, WeatherLoader falls back to a request by city name
            // using the task's cityKey.
            new TransportWeatherTask().execute();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView iconTransport = (TextView) view.findViewById(R.id.iconWeater);

        iconTransport.setTypeface(FontProvider.getClimaconsFont(getActivity().getApplicationContext()));
        // The header icon is always the sun glyph in the Climacons font, whatever the fetched
        // condition is.
        iconTransport.setText(WeatherIcon.CLIMAT_ICON_SUN.character);

        final TextView weatherTv = (TextView) view.findViewById(R.id.weatherForcastTitle);

        // The header uses the raw title, not the normalized "mess" key.
        weatherTv.setText(getString(R.string.Weather_forecast_for_STRING, getArguments().getString("title_key")));
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.weather_transport_fragment;
    }

    //**********************************************************************************************
    // Loading of transportation weather

    public final void update(final String city, final double lat, final double lng) {
        // A new place is loaded even while an earlier load runs: the tasks run one after another,
        // so the new place's weather is shown last.
        loading = true;

        final Bundle arguments = getArguments();

        // The arguments are rewritten first, so the task created below reads the new "mess" key
        // when it is constructed.
        if (arguments != null) {
            arguments.putString("mess", GuideUtils.normalizeFileName(city));
            arguments.putDouble("center_latitude_key", lat);
            arguments.putDouble("center_longitude_key", lng);
        }

        if (MapUtils.isValidCoordinate(lat, lng)) {
            final Location location = new Location("network");

            location.setLatitude(lat);
            location.setLongitude(lng);

            new TransportWeatherTask().execute(location);
        } else {
            new TransportWeatherTask().execute();
        }
    }

    /**
     * Loads on a background thread and hands the result to showWeather on the UI thread. Unlike
     * FetchWeatherTask, it holds the fragment strongly as an inner class.
     */
    private final class TransportWeatherTask extends AsyncTask<Location, Void, WeatherData> {

        // The city key of the place this task loads, read as it is made: a later update must not
        // give an earlier task the new place's key.
        private final String cityKey = getArguments().getString("mess");

        @Override
        protected WeatherData doInBackground(final Location... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(final WeatherData weatherData) {
            showWeather(weatherData);
        }

        private WeatherData fetchWeather(final Location... params) {
            try {
                // An empty, null or null-first argument list gives a null location. WeatherLoader
                // then requests the weather by the city key.
                final Location userLocation = params == null || params.length <= 0 || params[0] == null
                        ? null
                        : params[0];

                // The dao is null, so WeatherLoader skips the bounding-box lookup and uses only
                // this location or the city key.
                return WeatherLoader.load(
                    userLocation,
                    null,
                    cityKey,
                    getActivity().getApplicationContext()
                );
            } catch (final Exception e) {
                // A failure returns null, and showWeather then hides the whole view.
                AppUtils.logException(e, false);
                return null;
            }
        }
    }
}
