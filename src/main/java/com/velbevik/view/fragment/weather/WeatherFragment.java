/*
 * Shows the current weather and a row of forecast items, loaded in the background. onCreateView
 * inflates the layout given by getLayoutId, finds the views, wires the unit switch to
 * TemperatureUnitListener and hides the root. onViewCreated syncs the switch to the saved unit,
 * and the weather is loaded either directly or through the listener. loadWeather starts a
 * FetchWeatherTask, which calls WeatherLoader.load and passes the result to showWeather.
 * showWeather fills the views, or hides the root when there is no data. Subclasses change the
 * layout and the loading through getLayoutId and loadWeather.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.gps.LocationCache;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.weather.model.WeatherInfo;
import com.velbevik.weather.view.SwitchTemperatureUnitButton;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WeatherFragment extends BaseMtripFragment {
    //********************************************************************************************
    // fields

    private TextView tempView;
    private TextView iconView;
    private TextView titleView;
    private ViewGroup forecastContainer;
    private SwitchTemperatureUnitButton temperatureSwitch;
    /**
     * True while a subclass load is pending. Only showWeather's finally block resets it; the base
     * loadWeather neither reads nor sets it.
     */
    protected boolean loading = false;

    //********************************************************************************************
    // Statics

    public static WeatherFragment newInstance() {

        final WeatherFragment fragment = new WeatherFragment();

        final Bundle arguments = new Bundle();
        // Set here too, so the base fragment also shows the current condition as the first item of
        // the forecast row rather than in the header.
        arguments.putBoolean("WEATHER_SHOW_NOW", true);

        fragment.setArguments(arguments);

        return fragment;
    }

    //********************************************************************************************
    // Life cycle

    @Override
    public void onDestroy() {
        // The views are released here. showWeather checks most of them for null, so a task result
        // arriving later returns early.
        super.onDestroy();

        temperatureSwitch = null;
        forecastContainer = null;
        tempView = null;
        iconView = null;
        titleView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(getLayoutId(), container, false);

        this.iconView = (TextView) rootView.findViewById(R.id.weatherIcon);
        iconView.setTypeface(FontProvider.getClimaconsFont(getActivity().getApplicationContext()));
        this.tempView = (TextView) rootView.findViewById(R.id.weatherTemp);
        this.titleView = (TextView) rootView.findViewById(R.id.titleWeather);
        this.forecastContainer = (ViewGroup) rootView.findViewById(R.id.weatherForcastLL);
        this.temperatureSwitch = (SwitchTemperatureUnitButton) rootView.findViewById(R.id.switchTemperatureUnitLL);

        temperatureSwitch.setTextOn("℃");
        temperatureSwitch.setTextOff("℉");
        // The switch stays hidden until showWeather has data to show.
        temperatureSwitch.setVisibility(View.GONE);
        temperatureSwitch.setOnCheckedChangeListener(new TemperatureUnitListener(this));

        // The whole fragment stays hidden until showWeather makes it visible.
        rootView.setVisibility(View.GONE);

        return rootView;
    }


    public void loadWeather() {

        // The instance returned here is not kept; the call comes before the static getAppName
        // read.
        AppSession.getInstance(getActivity().getApplicationContext());
        final String cityName = AppSession.getAppName();
        // This may be null. WeatherLoader then uses a bounding-box center or a request by city
        // name.
        final Location userLocation = LocationCache.getInstance().getFreshLocation();

        // The app name goes in as the task's language argument and reaches WeatherLoader as
        // cityName. There it serves as the bounding-box sku and the cache key.
        final FetchWeatherTask exTask = new FetchWeatherTask(this, cityName);

        exTask.execute(userLocation);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (temperatureSwitch != null) {
            final boolean isCelsius = AppSettings.isCelsius(getActivity().getApplicationContext());

            // setChecked reaches the listener (and so loadWeather) only when the state changes.
            if (temperatureSwitch.isChecked() == isCelsius) {
                loadWeather();
            }
            temperatureSwitch.setChecked(isCelsius);
        }
    }

    //**********************************************************************************************
    // Rendering

    protected final void showWeather(final WeatherData weatherData) {

        try {

            // The early returns still run the finally block, so loading is cleared on every path.
            if (isActivityUnavailable()) {
                return;
            }

            // These are null after onDestroy, so a late result touches no released views.
            if (temperatureSwitch == null || iconView == null || titleView == null) {
                return;
            }

            final View parent = getView();

            // Data with neither a current condition nor any forecasts hides the fragment. This
            // covers a null result from a failed load and an offline load with no usable cache.
            if (weatherData == null || (weatherData.currentCondition == null
                                    && (weatherData.forecasts == null || weatherData.forecasts.isEmpty()))) {

                if (parent != null) {
                    parent.setVisibility(View.GONE);
                }

                return;
            }

            // The old items are removed, so a reload replaces the row instead of adding to it.
            forecastContainer.removeAllViews();

            final Context applicationContext = getActivity().getApplicationContext();

            // Without arguments, showNow is false and the current condition goes into the header.
            boolean showNow = getArguments() != null
                               && getArguments().getBoolean("WEATHER_SHOW_NOW", false);

            // The header shows the current condition only when showNow is off. Otherwise the
            // header is cleared and the condition is added to the row below.
            if (weatherData.currentCondition != null && !showNow) {
                iconView.setText(weatherData.currentCondition.iconRes);

                if (AppSettings.isCelsius(getActivity().getApplicationContext())) {
                    tempView.setText(weatherData.currentCondition.temperature.getCelsius());
                } else {
                    tempView.setText(weatherData.currentCondition.temperature.getFahrenheit());
                }

                titleView.setText(CommonUtils.capitalizeFirst(weatherData.currentCondition.description));
            } else {
                iconView.setText("");
                tempView.setText("");
                titleView.setText("");
            }

            temperatureSwitch.setVisibility(View.VISIBLE);

            if (weatherData.forecasts != null && !weatherData.forecasts.isEmpty()) {

                // 7 dp of spacing, converted to pixels for the item margins.
                final int margin = AppUtils.dpToPx(7, getResources().getDisplayMetrics());

                // The pattern "E" gives the short weekday name in the app locale, used as each
                // forecast item's day label.
                final SimpleDateFormat sdf = new SimpleDateFormat("E", AppSettings.getLocale(applicationContext));
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                lp.weight = 1;

                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final int count = weatherData.forecasts.size();

                // The unit is read once, so every item in the row uses the same unit.
                boolean isCelsius = AppSettings.isCelsius(getActivity().getApplicationContext());

                if (weatherData.currentCondition != null && showNow) {
                    // If the layout has a separate now block, it is hidden, because the current
                    // condition appears in the row instead.
                    final View nowLl = parent.findViewById(R.id.now_ll);

                    if (nowLl != null) {
                        nowLl.setVisibility(View.GONE);
                    }

                    // The now item is given index 0, as is the first forecast, so both get the
                    // left-edge margins.
                    final View forecastItem = createForecastItem(applicationContext
                                                , margin
                                                , sdf
                                                , inflater
                                                , count
                                                , isCelsius
                                                , 0
                                                , weatherData.currentCondition);

                    forecastContainer.addView(forecastItem);
                }

                for (int index = 0; index < count; ++index) {
                    // The loop stops adding items if the activity goes away or the views are
                    // released partway through.
                    if (isActivityUnavailable() || forecastContainer == null) {
                        break;
                    }

                    final View forecastItem = createForecastItem(applicationContext
                                                , margin
                                                , sdf
                                                , inflater
                                                , count
                                                , isCelsius
                                                , index
                                                , weatherData.forecasts.get(index));

                    forecastContainer.addView(forecastItem);
                }
            }

            // The fragment is shown only after the header and row are filled.
            if (parent != null) {
                parent.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            loading = false;
        }

    }

    /**
     * Inflates one item with its icon, temperature and date, and sets its margins by position.
     * With count 5, index 0 gets (0, m, m, m), index 4 gets (m, m, 0, m) and the rest get m on all
     * sides. With count 1, index 0 takes the first branch.
     */
    private View createForecastItem(Context applicationContext
                                , int margin
                                , SimpleDateFormat sdf
                                , LayoutInflater inflater
                                , int count
                                , boolean isCelsius
                                , int index
                                , WeatherInfo weatherInfo) {

        final View item = inflater.inflate(R.layout.weather_forcast_items, forecastContainer, false);

        final TextView iconWeatherTV = (TextView) item.findViewById(R.id.weatherIconTV);

        iconWeatherTV.setTypeface(FontProvider.getClimaconsFont(applicationContext));
        iconWeatherTV.setText(weatherInfo.iconRes);

        // A now item shows one temperature; any other item shows its min and max joined with " -
        // ".
        if (isCelsius) {
            ((TextView) item.findViewById(R.id.temperatureTV))
                    .setText(weatherInfo.isNow ? weatherInfo.temperature.getCelsius()
                            : weatherInfo.tempMin.getCelsius() + " - " +
                              weatherInfo.tempMax.getCelsius());
        } else {
            ((TextView) item.findViewById(R.id.temperatureTV))
                    .setText(weatherInfo.isNow ? weatherInfo.temperature.getFahrenheit()
                            : weatherInfo.tempMin.getFahrenheit() + " - " +
                              weatherInfo.tempMax.getFahrenheit());
        }

        // A now item is labelled with the "now" string; any other item gets the weekday of its
        // timestamp.
        if (weatherInfo.isNow) {
            ((TextView) item.findViewById(R.id.dateTV)).setText(R.string.now);
        } else {
            ((TextView) item.findViewById(R.id.dateTV)).setText(sdf.format(CommonUtils.timestampToDate(weatherInfo.timestamp)));
        }

        // The item was inflated with forecastContainer as its parent but not attached, so its
        // layout params have the parent's type. This cast holds only when forecastContainer is a
        // LinearLayout.
        final LinearLayout.LayoutParams inp = (LinearLayout.LayoutParams) item.getLayoutParams();
        inp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        inp.weight = 1;

        if (index == 0) {
            inp.setMargins(0, margin, margin, margin);
        } else if (index == count - 1) {
            inp.setMargins(margin, margin, 0, margin);
        } else {
            inp.setMargins(margin, margin, margin, margin);
        }

        return item;
    }

    /**
     * Subclasses override this, as TransportWeatherFragment does, to use a different layout with
     * the same view ids.
     */
    protected int getLayoutId() {
        return R.layout.weather_fragment;
    }

    //**********************************************************************************************
    // Data model

    public static final class WeatherData {

        /**
         * Either field may be null. WeatherLoader fills them directly, since they are
         * package-private.
         */
        WeatherInfo currentCondition;
        ArrayList<WeatherInfo> forecasts;
    }

    //**********************************************************************************************
    // Loading - external

    public static final class FetchWeatherTask extends AsyncTask<Location, Void, WeatherData> {

        /**
         * The weak reference lets a destroyed fragment be collected while a load is pending. Both
         * fetchWeather and onPostExecute return early once it is cleared.
         */
        private final WeakReference<WeatherFragment> fragmentRef;
        /**
         * Despite the name, this holds the app name from loadWeather and is passed to
         * WeatherLoader as the city name.
         */
        private final String language;

        public FetchWeatherTask(WeatherFragment fragment, final String language) {
            this.fragmentRef = new WeakReference<WeatherFragment>(fragment);
            this.language = language;
        }

        @Override
        protected WeatherData doInBackground(final Location... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(final WeatherData weatherData) {
            WeatherFragment fragment = fragmentRef.get();

            // A fragment that is gone, or whose activity is unavailable, drops the result. In that
            // case loading is not cleared here.
            if (fragment == null || fragment.isActivityUnavailable()) {
                return;
            }

            fragment.showWeather(weatherData);
        }

        private WeatherData fetchWeather(final Location... params) {
            try {
                // A fragment collected before the background work starts gives a null result.
                WeatherFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return null;
                }

                final Location userLocation = params == null || params.length <= 0 || params[0] == null
                        ? null
                        : params[0];

                // The fragment's database is passed, so WeatherLoader can use the place's bounding
                // box to choose a location.
                return WeatherLoader.load(
                    userLocation,
                    fragment.getDatabase(),
                    language,
                    fragment.getActivity().getApplicationContext()
                );
            } catch (final Exception e) {
                AppUtils.logException(e, false);
                return null;
            }
        }
    }
}
