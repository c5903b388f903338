/*
 * Shows the weather for a coordinate and city inside a dialog. showWeather calls dismissByTag and
 * then shows a new dialog under the same class-name tag, passing latitude, longitude and city as
 * arguments. When its view is created, the dialog sizes the weather container to five sixths of
 * the screen width and adds a WeatherContentFragment child carrying the same three values, unless
 * a child with that tag is already present. The child runs WeatherFragment.FetchWeatherTask only
 * for valid coordinates. The dialog ignores location results and reports its receiver as disabled.
 */
package com.velbevik.view.weather;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;
import com.velbevik.view.fragment.weather.WeatherFragment;

public class WeatherDialogFragment extends
		LocationFragment {

	public static void showWeather(FragmentManager supportFragmentManager,
			double latitude, double longitude, String city) {
		// dismissByTag gets the same tag that show uses below.
		DialogResultHelper.dismissByTag(supportFragmentManager,
				WeatherDialogFragment.class.toString());
		WeatherDialogFragment fragment = new WeatherDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putDouble("center_latitude_key", latitude);
		bundle.putDouble("center_longitude_key", longitude);
		bundle.putString("KY_C_A", city);

		fragment.setArguments(bundle);
		fragment.show(supportFragmentManager,
				WeatherDialogFragment.class.toString());
	}

	/**
	 * Location results are ignored, because the coordinate always comes from the arguments.
	 */
	@Override
	public final void onLocationResult(int requestId, int requestCode,
			Location location) {

	}

	@Override
	public final boolean isReceiverEnabled() {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.logActivityView("Weather view");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.weather_dialog, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View weatherContainer = view
				.findViewById(R.id.fragment_container_weather);
		int width = AppSettings.getInstance(getContext()).screenWidth;
		// The container takes five sixths of the screen width; a width of 1080 gives 1080 - 180 =
		// 900.
		weatherContainer.getLayoutParams().width = width - (width / 6);

		FragmentTransaction fragmentTransaction = getChildFragmentManager()
				.beginTransaction();

		// After recreation the child manager can already hold a restored weather child, so a new
		// one is added only when none is found by tag.
		Fragment fragmentWeather = getChildFragmentManager()
				.findFragmentByTag(WeatherContentFragment.class.toString());

		Bundle bundle = getArguments();
		double latitude = bundle
				.getDouble("center_latitude_key");
		double longitude = bundle
				.getDouble("center_longitude_key");
		if (fragmentWeather == null) {
			fragmentWeather = WeatherContentFragment.createWeatherFragment(
					latitude, longitude, bundle.getString("KY_C_A"));
			fragmentTransaction.add(R.id.fragment_container_weather,
					fragmentWeather,
					WeatherContentFragment.class.toString());
			fragmentTransaction.commit();
		}

	}

	public static class WeatherContentFragment extends WeatherFragment {
		/**
		 * Copies the dialog's coordinate and city into the child's arguments and sets
		 * "WEATHER_SHOW_NOW" to false.
		 */
		public static WeatherContentFragment createWeatherFragment(
				double latitude, double longitude, String city) {
			WeatherContentFragment weatherFragment = new WeatherContentFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("WEATHER_SHOW_NOW", false);
			bundle.putDouble("center_latitude_key", latitude);
			bundle.putDouble("center_longitude_key", longitude);
			bundle.putString("KY_C_A", city);
			weatherFragment.setArguments(bundle);
			return weatherFragment;
		}

		@Override
		protected final int getLayoutId() {
			return R.layout.weather_fragment;
		}

		@Override
		public final void loadWeather() {
			Bundle bundle = getArguments();
			double latitude = bundle
					.getDouble("center_latitude_key");
			double longitude = bundle
					.getDouble("center_longitude_key");
			// With an invalid coordinate no task is started and nothing is fetched.
			if (MapUtils.isValidCoordinate(latitude, longitude)) {
				WeatherFragment.FetchWeatherTask weatherTask = new WeatherFragment.FetchWeatherTask(
						this, bundle.getString("KY_C_A"));
				// The coordinate is turned into a Location through g() on an a_2 built from
				// latitude and longitude, and passed to the task as its only parameter, with the
				// city given to the task's constructor.
				weatherTask.execute(new Location[]{new org.mapsforge.a.a.a_2(latitude, longitude).g()});
			}

		}
	}
}
