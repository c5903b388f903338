package com.velbevik.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Currency2;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.setting.AppSettingsFragment;
import com.velbevik.view.fragment.setting.CurrencyConverterFragment;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.MorePanelFragment;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.MorePanelListActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 13, 14, 17 and 20 through the app as it is joined: settings, More panel, weather, store, licence error. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // the coupon dictionaries are sealed with the key the app assembles from its resources
        String key = RuntimeEnvironment.getApplication().getString(R.string.AFGNBJOKEWRWMSDF_sk)
                + RuntimeEnvironment.getApplication().getString(R.string.AFGNBJOKEWRWMSDF_em)
                + RuntimeEnvironment.getApplication().getString(R.string.AFGNBJOKEWRWMSDF_ss);
        server = new ReplacementServer(0, new File("stubs/server-data"), key).start();
        System.setProperty("guide.server", server.getAddress());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("guide.server");
    }

    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            T inner = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The list row (a child of a RecyclerView) that shows the given text. */
    static View row(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theSettingsChangesStick() throws Exception {
        FragmentActivity home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        AppSettingsFragment.show(home.getSupportFragmentManager());
        StartDriver.idle(500);

        View root = find(home.getSupportFragmentManager(), AppSettingsFragment.class).getView();
        touch(root.findViewById(R.id.secondTB));
        assertFalse(AppSettings.isMetricDistance(home));
        touch(root.findViewById(R.id.firstTB));
        assertTrue(AppSettings.isMetricDistance(home));

        String before = Currency2.fetchCurrent(MtripDao.getInstance(home), false).name;
        root.findViewById(R.id.previousHomeCurrencyBtn).performClick();
        Currency2 home2 = Currency2.fetchCurrent(MtripDao.getInstance(home), false);
        assertNotEquals(before, home2.name);
        assertEquals(home2.toString(), ((TextView) root.findViewById(R.id.homeCurrencyTV)).getText().toString());

        assertEquals("en", AppSettings.getLocale(home).getLanguage());
        root.findViewById(R.id.nextLanguageBtn).performClick();
        StartDriver.idle(500);
        assertEquals("ar", AppSettings.getLocale(home).getLanguage());

        SettingsDialogFragment.showSettingsDialog(home.getSupportFragmentManager());
        StartDriver.idle(500);
        find(home.getSupportFragmentManager(), GeneralSettingsFragment.class).getView()
                .findViewById(R.id.trackSwitchBtn).performClick();
        assertEquals(3, AppSettings.getInstance(home).getInt("UTA", -1));
    }

    @Test
    public void theMorePanelShowsTheCityWeatherAndConvertsCurrencies() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        Location fix = new Location("gps"); // a fresh fix in Tripoli
        fix.setLatitude(32.89);
        fix.setLongitude(13.19);
        fix.setTime(System.currentTimeMillis());
        LocationCache.getInstance().setLastLocation(fix);
        AppNavigator.openMorePanel(home);
        FragmentActivity more = (FragmentActivity) StartDriver.next(home);
        assertTrue(more.getClass().getName(), more instanceof MorePanelListActivity);
        StartDriver.idle(3000);

        View list = find(more.getSupportFragmentManager(), MorePanelFragment.class).getView();
        assertNotNull(row(list, more.getString(R.string.Settings)));
        // the weather row loads by itself (no unit switch): Tripoli's weather from the server
        View weather = find(more.getSupportFragmentManager(), WeatherFragment.class).getView();
        assertEquals(View.VISIBLE, weather.getVisibility());
        assertEquals("Clear sky", ((TextView) weather.findViewById(R.id.titleWeather)).getText().toString());
        assertEquals(5, ((ViewGroup) weather.findViewById(R.id.weatherForcastLL)).getChildCount());

        // home currency USD, guide currency LYD: 10 $ at 0.21 $ per dinar
        row(list, more.getString(R.string.Currency_Converter)).performClick();
        StartDriver.idle(500);
        View converter = find(more.getSupportFragmentManager(), CurrencyConverterFragment.class).getView();
        converter.findViewById(R.id.number1IV).performClick();
        converter.findViewById(R.id.number0IV).performClick();
        assertEquals("47.62", ((TextView) converter.findViewById(R.id.convertorResultTV)).getText().toString());
    }
}
