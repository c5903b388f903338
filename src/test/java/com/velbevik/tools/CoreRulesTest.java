/*
 * Pins how distances, dates, durations and prices become display strings, how deep links and query
 * strings are split and decoded, and how settings survive a reload or a change of device id. Each
 * test runs under a US default locale. AppSettings and GuideCache keep one object in a static
 * field, and setUp clears both before the test's application is taken, so every test reads stored
 * preferences afresh. tearDown puts back the JVM locale that setUp replaced.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;

import com.velbevik.StartDriver;
import com.velbevik.dao.MtripDao;
import com.velbevik.view.GuideAdsActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The formatting, parsing and settings rules of tools/ that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * The Robolectric application for the current test, taken only after the singletons are
     * cleared.
     */
    private Application app;
    /**
     * The JVM default locale from before the test; several tests change it, so tearDown restores
     * it.
     */
    private Locale locale;

    /** The settings singletons outlive a test's application; each test starts them afresh. */
    private static void forget(Class<?> singleton) throws Exception {
        // Sets the static field named instance to null, so the next getInstance or get builds a
        // new object from storage; a class without that field makes this throw
        // NoSuchFieldException.
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        // US makes imperial distances the default and fixes the English weekday and month names
        // used in date formats.
        Locale.setDefault(Locale.US);
        forget(AppSettings.class);
        forget(GuideCache.class);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void distancesUseTheUnitSettingWhoseDefaultFollowsTheLocale() {
        assertFalse(AppSettings.isMetricDistance(app));
        // In imperial units, 150 m is 492 ft (150 × 3.28084 ≈ 492.1), 800 m is 0.50 mi (800 /
        // 1609.344 ≈ 0.497), and 16093 m is 10 mi without decimals.
        assertEquals("492 ft", AppUtils.formatDistance(150, app));
        assertEquals("0.50 mi", AppUtils.formatDistance(800, app));
        assertEquals("10 mi", AppUtils.formatDistance(16093, app));
        // The default is taken from the current locale on each call: after switching to France the
        // same, unset preference reads as metric.
        Locale.setDefault(Locale.FRANCE);
        assertTrue(AppSettings.isMetricDistance(app));

        Locale.setDefault(Locale.US);
        // An explicit true for distance_unit_key wins over the US default.
        AppSettings.getInstance(app).setBoolean("distance_unit_key", true);
        assertTrue(AppSettings.isMetricDistance(app));
        assertEquals("500 m", AppUtils.formatDistance(500, app));
        // 750 m is 0.75 Km with two decimals, 12400 m rounds to 12 Km, and a distance of zero
        // gives an empty string.
        assertEquals("0.75 Km", AppUtils.formatDistance(750, app));
        assertEquals("12 Km", AppUtils.formatDistance(12400, app));
        assertEquals("", AppUtils.formatDistance(0, app));
    }

    @Test
    public void datesAndDurationsReadAsTheScreensShowThem() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the minute-level format and the later
        // 90-minute difference come out exact.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 9, 7);
        long millis = c.getTimeInMillis();
        assertEquals("Tue 5 Mar 2024 09:07", AppUtils.formatDate("EEE d MMM yyyy HH:mm", millis, app));
        // The cast selects the Long overload; a null time gives an empty string.
        assertEquals("", AppUtils.formatDate("yyyy", (Long) null, app));

        // Durations are in minutes: 125 is 2 h with the 5 padded to "05", under an hour only
        // minutes show, and zero gives an empty string.
        assertEquals("2 h 05", AppUtils.formatDuration(125, app));
        assertEquals("45 min", AppUtils.formatDuration(45, app));
        assertEquals("", AppUtils.formatDuration(0, app));
        // An unknown duration is taken from departure to arrival.
        assertEquals("1 h 30", AppUtils.formatDuration(app, 0, millis, millis + 90 * 60000L));
        // formatConnectionTime takes milliseconds: 60 × 60000 is one hour, shown with "00"
        // minutes.
        assertEquals("1 h 00", AppUtils.formatConnectionTime(app, 60 * 60000L));
    }

    @Test
    public void pricesShowTheGuideCurrencyOrTheUsersCurrencyConverted() throws Exception {
        // The launch installs the guide first, since formatPrice reads the guide's currency
        // through the dao.
        StartDriver.until(StartDriver.launch(), GuideAdsActivity.class);
        MtripDao dao = MtripDao.getInstance(app);
        AppSettings settings = AppSettings.getInstance(app);
        GuideCache cache = GuideCache.get(app);

        // The user's currency is the guide's own (the Libyan dinar, symbol LD): the price as is.
        settings.setSecureString2("currencyKey", "LYD");
        // Clearing the cached currency lets the next formatPrice pick up the currencyKey just
        // written.
        cache.setUserCurrency(null);
        assertEquals("20 LD", GuideUtils.formatPrice(20.0, dao));
        assertEquals("12.5 LD", GuideUtils.formatPrice(12.5, dao));
        // 20.0 drops its decimal and 12.5 keeps it, while 0.5 gives an empty string.
        assertEquals("", GuideUtils.formatPrice(0.5, dao));

        // Another currency: only the approximate converted amount (rate 0.19 per dinar).
        settings.setSecureString2("currencyKey", "EUR");
        cache.setUserCurrency(null);
        // The cached format is cleared too, as it belongs to the previous user currency.
        cache.setUserCurrencyFormat(null);
        // 100 × 0.19 gives 19, shown after a leading space and the approximation sign with the
        // euro symbol, and no dinar amount.
        assertEquals(" \u2248\u20ac19", GuideUtils.formatPrice(100.0, dao));
    }

    @Test
    public void deepLinksAndQueriesParseIntoDecodedParameters() {
        // "#top" is dropped, %20 becomes a space, and a key without "=" maps to an empty string,
        // which leaves exactly three entries.
        HashMap<String, String> link = AppUtils.parseDeepLinkParams("mtrip://deeplink?ap=Tripoli%20old%20town&id=42&flag#top");
        assertEquals("Tripoli old town", link.get("ap"));
        assertEquals("42", link.get("id"));
        assertEquals("", link.get("flag"));
        assertEquals(3, link.size());
        // A null query gives an empty map, not an exception.
        assertTrue(AppUtils.parseQueryParams(null).isEmpty());

        List<QueryParser.NameValuePair> pairs = new ArrayList<>();
        // Values are percent-decoded as UTF-8, a repeated name is kept as its own pair, and a bare
        // name gets a null value, unlike the empty string parseDeepLinkParams gives.
        QueryParser.parseQuery(pairs, new Scanner("a=1&b=%C3%A9t%C3%A9&a"), "UTF-8");
        assertEquals(3, pairs.size());
        assertEquals("été", pairs.get(1).getValue());
        assertEquals("a", pairs.get(2).getName());
        assertNull(pairs.get(2).getValue());
        try {
            // A second '=' raises IllegalArgumentException before anything is added, so pairs
            // keeps its three entries.
            QueryParser.parseQuery(pairs, new Scanner("x=1=2"), "UTF-8");
            fail("a parameter with two '=' is refused");
        } catch (IllegalArgumentException expected) {
            assertEquals(3, pairs.size());
        }

        // Items are trimmed and non-numbers are skipped, so "1, x,3" gives [1, 3].
        assertEquals(Arrays.asList(1, 3), CommonUtils.parseIntList("1, x,3", null));
    }

    @Test
    public void secureSettingsRoundTripOnlyOnTheDeviceThatWroteThem() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        // The picture name, the map mode for "libya" and premium go through the secure setters;
        // langKey goes through setSecureString2.
        settings.setSecureString("fb_share_pic_name", "trip.jpg");
        AppSettings.setMapMode("libya", 3, app);
        settings.setSecureBoolean("premium", true);
        settings.setSecureString2("langKey", "fr");

        // A fresh read (as after a restart) gets them back; the secure ones are not stored as such.
        forget(AppSettings.class);
        // Clearing the singleton before getInstance forces every value to be read back from the
        // stored preferences.
        settings = AppSettings.getInstance(app);
        assertEquals("trip.jpg", settings.getFbSharePicName());
        assertEquals(3, AppSettings.getMapMode("libya", app));
        assertTrue(settings.getSecureBoolean("premium"));
        // getStringRaw gives "" for the key even though a value was written, and the preference
        // file's dump lacks the plain text.
        assertEquals("", settings.getStringRaw("fb_share_pic_name"));
        assertFalse(app.getSharedPreferences("user_private_pref", 0).getAll().toString().contains("trip.jpg"));

        settings.removeFbSharePicName();
        assertEquals("", settings.getFbSharePicName());
        // A value is written again so the device-id change below has something to hide.
        settings.setFbSharePicName("trip.jpg");

        // The same preferences on another device id: secure values no longer read, plain ones do.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "another-device");
        forget(AppSettings.class);
        settings = AppSettings.getInstance(app);
        // With a new android_id the secure values no longer read and fall back to "", 0 and false.
        assertEquals("", settings.getFbSharePicName());
        assertEquals(0, AppSettings.getMapMode("libya", app));
        assertFalse(settings.getSecureBoolean("premium"));
        // The value written with setSecureString2 still reads through plain getString after the
        // device-id change.
        assertEquals("fr", settings.getString("langKey"));
    }
}
