package com.velbevik.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.gps.LocationCache;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.setting.AppSettingsFragment;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.guide.GuideActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of issue 15 through the app as it is joined: the settings screen and the city weather. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static AppSettingsFragment find(Iterable<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof AppSettingsFragment) {
                return (AppSettingsFragment) f;
            }
            AppSettingsFragment inner = find(f.getChildFragmentManager().getFragments());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void theSettingsScreenDistanceAndLanguageChangesStick() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        AppSettingsFragment.show(((FragmentActivity) home).getSupportFragmentManager());
        StartDriver.idle(500);

        AppSettingsFragment settings = find(((FragmentActivity) home).getSupportFragmentManager().getFragments());
        assertNotNull(settings);
        View root = settings.getView();
        touch(root.findViewById(R.id.secondTB));
        assertFalse(AppSettings.isMetricDistance(home));
        touch(root.findViewById(R.id.firstTB));
        assertTrue(AppSettings.isMetricDistance(home));

        assertEquals("en", AppSettings.getLocale(home).getLanguage());
        root.findViewById(R.id.nextLanguageBtn).performClick();
        StartDriver.idle(500);
        assertEquals("ar", AppSettings.getLocale(home).getLanguage());
    }

    @Test
    public void theGuideCityWeatherIsFetchedFromTheServerAndParsed() throws Exception {
        ReplacementServer server = new ReplacementServer(0, new File("stubs/server-data")).start();
        System.setProperty("guide.server", server.getAddress());
        try {
            Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
            // a fresh GPS fix in Tripoli
            Location fix = new Location("gps");
            fix.setLatitude(32.89);
            fix.setLongitude(13.19);
            fix.setTime(System.currentTimeMillis());
            LocationCache.getInstance().setLastLocation(fix);

            WeatherFragment weather = new WeatherFragment();
            ((FragmentActivity) home).getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, weather).commitNow();
            // the temperature-unit switch (re)loads the weather
            weather.getView().findViewById(R.id.switchTemperatureUnitLL).performClick();
            StartDriver.idle(3000);

            View shown = weather.getView();
            assertEquals(View.VISIBLE, shown.getVisibility());
            assertEquals("Clear sky", ((TextView) shown.findViewById(R.id.titleWeather)).getText().toString());
            assertEquals(5, ((ViewGroup) shown.findViewById(R.id.weatherForcastLL)).getChildCount());
        } finally {
            server.stop();
            System.clearProperty("guide.server");
        }
    }
}
