/*
 * Robolectric tests that drive the app through what a user does: settings toggles and pickers, the
 * More panel's weather row and currency converter, the trip menu's help, restore and clean-up
 * entries, the store's coupon and purchase checks, the expansion download licence error, and
 * weather cache expiry. Before each test a local server is started from the stub data and its
 * address is published in the "guide.server" system property, and both are undone after it. Small
 * static helpers synthesise touches, search nested fragment managers and poll the looper until an
 * activity is started. The tests run in name order because several of them rely on settings that
 * earlier ones leave restored.
 */
package com.velbevik.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lybianspider.guide.libya.R;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.velbevik.StartDriver;
import com.velbevik.api.AccountApi;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.InAppGuideDialog;
import com.velbevik.view.fragment.setting.CleanDataFragment;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.fragment.weather.WeatherLoader;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13, 14, 17 and 20 from the launcher: settings, More panel, weather, store, licence error. */
// the app keeps its settings in singletons that outlive a test: the tests run in this order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The server for the current test; one test swaps it for another instance, so stopServer
     * always stops whichever one this field holds last.
     */
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // the coupon dictionaries are sealed with the key the app assembles from its resources
        String key = RuntimeEnvironment.getApplication().getString(R.string.AFGNBJOKEWRWMSDF_sk)
                + RuntimeEnvironment.getApplication().getString(R.string.AFGNBJOKEWRWMSDF_em)
                + RuntimeEnvironment.getApplication().getString(R.string.AFGNBJOKEWRWMSDF_ss);
        // The three resource strings are joined in this exact order into the key the server is
        // built with; the address is read back from the started server rather than fixed.
        server = new ReplacementServer(0, new File("stubs/server-data"), key).start();
        // The property is the only link this class sets up between the app and the server, so it
        // must be set before any test opens a screen.
        System.setProperty("guide.server", server.getAddress());
    }

    @After
    public void stopServer() {
        // Stopping first and then clearing the property keeps a dead server's address from
        // carrying over into the next test.
        server.stop();
        System.clearProperty("guide.server");
    }

    /**
     * Some toggles react to raw touches rather than performClick, so a full down/up gesture is
     * sent straight to the view at (1, 1) inside its bounds.
     */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share the same down time, which makes them one gesture; the up event comes
        // 50 ms later so it reads as a tap and not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Depth-first search over every fragment and its child fragments, returning the first instance
     * of the type or null when none exists at any depth.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // A fragment that is not of the type is searched through its own child manager, so a
            // dialog fragment nested inside a pager page is still found.
            T inner = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Drives the looper until the app starts an activity for the given action. */
    static Intent started(String action) throws Exception {
        // Polls the looper up to 50 times in 100 ms steps, so about five seconds of app time,
        // until an intent with the wanted action appears.
        Intent intent = null;
        for (int i = 0; i < 50 && (intent == null || !action.equals(intent.getAction())); i++) {
            StartDriver.idle(100);
            // Each call takes the next intent off the queue, so intents started with other actions
            // are dropped on the way; the last one seen, or null, is returned even when the action
            // never matched.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void job13SettingsChangesStick() throws Exception {
        Activity home = StartDriver.home();
        FragmentActivity more = (FragmentActivity) StartDriver.openMorePanel(home);
        StartDriver.tap(more, more.getString(R.string.Settings));
        StartDriver.idle(500);

        // secondTB switches distance to non-metric and firstTB switches it back, and the setting
        // is read after each tap to show it is stored at once.
        touch(StartDriver.find(more, R.id.secondTB));
        assertFalse(AppSettings.isMetricDistance(home));
        touch(StartDriver.find(more, R.id.firstTB));
        assertTrue(AppSettings.isMetricDistance(home));

        // The home currency is compared by name before and after the previous button, then the
        // label is checked against the stored currency's toString, so the view and the stored
        // value must agree.
        String before = CurrencyInfo.fetchCurrent(MtripDao.getInstance(home), false).name;
        StartDriver.tap(more, R.id.previousHomeCurrencyBtn);
        CurrencyInfo home2 = CurrencyInfo.fetchCurrent(MtripDao.getInstance(home), false);
        assertNotEquals(before, home2.name);
        assertEquals(home2.toString(), ((TextView) StartDriver.find(more, R.id.homeCurrencyTV)).getText().toString());

        assertEquals("en", AppSettings.getLocale(home).getLanguage());
        StartDriver.tap(more, R.id.nextLanguageBtn);
        StartDriver.idle(500);
        // From English, the next language in the picker is Arabic; the 500 ms idle lets the locale
        // change settle before it is read.
        assertEquals("ar", AppSettings.getLocale(home).getLanguage());
        // back as found, for the tests that follow
        StartDriver.tap(more, R.id.nextHomeCurrencyBtn);
        // The currency and language are stepped back here because later tests build cache names
        // and compare text that assume English and the original home currency.
        StartDriver.tap(more, R.id.previousLanguageBtn);
        StartDriver.idle(500);

        // the trip list's settings hold the location tracking switch
        Activity trips = StartDriver.back(StartDriver.fromMorePanel(home, "My Trips"));
        StartDriver.tap(trips, R.id.settingTv);
        StartDriver.idle(500);
        StartDriver.tap(trips, R.id.trackSwitchBtn);
        // The track switch stores 3 under "UTA"; the -1 default makes an unset key fail the check
        // instead of passing by chance.
        assertEquals(3, AppSettings.getInstance(home).getInt("UTA", -1));
    }

    @Test
    public void job13MorePanelShowsTheCityWeatherAndConvertsCurrencies() throws Exception {
        Activity home = StartDriver.home();
        FragmentActivity more = (FragmentActivity) StartDriver.openMorePanel(home);
        // Two seconds of looper time let the weather row's load from the server finish before its
        // views are read.
        StartDriver.idle(2000);
        // the weather row takes its own height: the rows below it show without scrolling
        assertNotNull(StartDriver.find(more.getWindow().getDecorView(), more.getString(R.string.Currency_Converter)));
        // the weather row loads by itself (no unit switch, no fix): the main city's weather from the server
        View weather = find(more.getSupportFragmentManager(), WeatherFragment.class).getView();
        assertEquals(View.VISIBLE, weather.getVisibility());
        assertEquals("Clear sky", ((TextView) weather.findViewById(R.id.titleWeather)).getText().toString());
        // The forecast layout gets one child per forecast entry, five here.
        assertEquals(5, ((ViewGroup) weather.findViewById(R.id.weatherForcastLL)).getChildCount());
        // fetched for the main city's place (Tripoli, chosen when the guide is selected) and cached
        String sku = "libya_guide_libyan_spider";
        // The cache name is the guide id plus "_weather_en", so it only matches while the language
        // left by the settings test is English.
        File cache = new File(StoragePaths.getInstance(home).getWeatherCachePath(sku + "_weather_en"));
        // The cached latitude must match the main city's to four decimals, which shows the request
        // was made for the city and not for a device fix.
        assertEquals(32.8872, new JSONObject(CommonUtils.readFileText(cache.getPath())).getDouble("USER_LOCATION_LAT_KEY_" + sku), 1e-4);

        // home currency USD, guide currency LYD: 10 $ at 0.21 $ per dinar
        StartDriver.tap(more, more.getString(R.string.Currency_Converter));
        StartDriver.idle(500);
        StartDriver.tap(more, R.id.number1IV);
        StartDriver.tap(more, R.id.number0IV);
        // Tapping 1 then 0 enters 10 in the home currency; at 0.21 dollars per dinar, 10 / 0.21 =
        // 47.619..., shown rounded to two decimals as 47.62.
        assertEquals("47.62", ((TextView) StartDriver.find(more, R.id.convertorResultTV)).getText().toString());
    }

    @Test
    public void job13TheCityPickedOnTheHomeGivesTheMorePanelItsWeather() throws Exception {
        Activity home = StartDriver.home();
        // the home's city filter lists the guide's cities; Benghazi becomes the main city
        ((ViewGroup) StartDriver.find(home, R.id.cityAreaFragContainer)).getChildAt(0).performClick();
        StartDriver.tap(home, "Benghazi");
        StartDriver.idle(500);
        Activity more = StartDriver.openMorePanel(home);
        StartDriver.idle(2000);
        // A different summary from the default city's "Clear sky" shows the panel's weather
        // follows the city picked on the home screen.
        assertEquals("Scattered clouds", ((TextView) StartDriver.find(more, R.id.titleWeather)).getText().toString());
    }

    @Test
    @Config(shadows = StartDriver.Jobs.class)
    public void job13TheVoyageMenuCallsHelpRestoresPurchasesAndCleansData() throws Exception {
        // This test needs the account server's answers, so the default server is stopped and the
        // field replaced, which lets stopServer stop the new one after the test.
        server.stop();
        server = StartDriver.startAccountServer();
        Activity home = StartDriver.home();
        FragmentActivity voyage = StartDriver.openVoyage(home);
        // The prompt shown on opening the trip screen is dismissed with Later before the menu can
        // be used.
        StartDriver.tap(voyage, "Later");
        StartDriver.idle(1000);
        // the menu's 24h help calls the emergency number
        StartDriver.tap(voyage, "Menu");
        StartDriver.tap(voyage, "24h help");
        StartDriver.tap(voyage, R.id.callBtn);
        // started waits until the dial intent appears, and the number is read from its tel: data.
        assertEquals("tel:+218210000000", started(Intent.ACTION_DIAL).getDataString());

        // the menu's Settings (the More dialog): Restore purchased opens the store for its
        // restore (its first load searches the purchases afresh)
        voyage = (FragmentActivity) StartDriver.fromMorePanel(home, "My Trips");
        StartDriver.tap(voyage, "Menu");
        StartDriver.tap(voyage, "Settings");
        StartDriver.tap(voyage, voyage.getString(R.string.Restore_purchased));
        Activity store = StartDriver.next(voyage);
        // The class name is the failure message, so a wrong screen names itself in the report.
        assertTrue(store.getClass().getName(), store instanceof GuideIAMtripActivity);
        // The store is told through this extra to search the past purchases again; false is the
        // default when the extra is missing.
        assertTrue(store.getIntent().getBooleanExtra("restore_previous_p", false));

        // Delete guides and maps: its guides are read from the hidden product mapping, so none
        // is listed; a downloaded guide's map goes once its deletion is confirmed (dialog 955)
        StartDriver.tap(voyage, voyage.getString(R.string.Delete_guides_and_maps));
        CleanDataFragment clean = find(voyage.getSupportFragmentManager(), CleanDataFragment.class);
        assertTrue(clean.getDialog().isShowing());
        File map = new File(StoragePaths.getInstance(voyage).getMapFileInMaps("libya_benghazi"));
        // The non-short-circuit | makes both calls run, so the check passes if either the folder
        // or the file was created now, and fails only when neither was.
        assertTrue(map.getParentFile().mkdirs() | map.createNewFile());
        // The clean-up dialog's confirmation is called directly with dialog id 955 and the map
        // name, in place of tapping through the confirmation.
        clean.onAccepted(955, "libya_benghazi", null);
        // The map may be deleted on a later looper turn, so the loop gives it up to 50 idle steps
        // of 100 ms before the final check.
        for (int i = 0; i < 50 && map.exists(); i++) {
            StartDriver.idle(100);
        }
        assertFalse(map.exists());
    }

    /** The store (the guide catalogue) as a user opens it: More, My Trips, My guides. */
    private static FragmentActivity openStore() throws Exception {
        Activity trips = StartDriver.fromMorePanel(StartDriver.home(), "My Trips");
        // Waits for the trip list to load before tapping My guides, then for the catalogue before
        // handing the store back.
        StartDriver.idle(1000);
        StartDriver.tap(trips, "My guides");
        FragmentActivity store = (FragmentActivity) StartDriver.next(trips);
        StartDriver.idle(2000);
        return store;
    }

    @Test
    public void job14StoreOpensFromTheTravelScreenWithTheCatalogueTheAppCanRead() throws Exception {
        FragmentActivity store = openStore();
        assertTrue(store.getClass().getName(), store instanceof GuideIAMtripActivity);
        // the product mapping is encrypted with a hidden key: the catalogue the code can read is empty
        assertEquals(0, ((RecyclerView) store.findViewById(R.id.recyclerViewList)).getAdapter().getItemCount());
    }

    private static void enterCoupon(String code) throws Exception {
        // The newest dialog is taken to be the coupon prompt opened by option 40; any other dialog
        // would fail the cast or the lookup of textET.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textET)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three seconds of looper time cover the server round trip and the toast that follows it.
        StartDriver.idle(3000);
    }

    private static String toast() {
        // The app's toasts use a custom view, so the text is read from its messageTV; if no toast
        // was shown, getLatestToast is null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString();
    }

    /**
     * The coupon rules of the store's option card (its coupon button sends option 40; the card
     * shows for a catalogue row, and the catalogue is empty here): a code of the wrong length, an
     * unknown one and a used one are told "not valid"; a valid one unlocks the guide once.
     */
    @Test
    public void job14CouponsAreToldValidOnceAndNotValidOtherwise() throws Exception {
        FragmentActivity store = openStore();
        // Here the guide id the coupon unlocks is the install id of the store's session.
        String sku = AppSession.getInstallId(store);
        // LIBYA has 5 characters, so it fails the length rule; LIBYAGUIDE99 has 12, so it passes
        // that rule and is refused as unknown.
        for (String code : new String[] {"LIBYA", "LIBYAGUIDE99"}) {
            ((InAppGuideDialog.OptionSelectedListener) store).onOptionSelected(40);
            StartDriver.idle(300);
            enterCoupon(code);
            // The sleep is real time, not looper time, because the short code's refusal is held
            // back by the pause and no request is sent.
            Thread.sleep(code.length() == 12 ? 0 : 2000); // a code of the wrong length is refused after a pause, with no request
            StartDriver.idle(300);
            // The code is the assertion message, so a failure names the code that was not refused.
            assertEquals(code, store.getString(R.string.This_coupon_is_not_valid), toast());
        }
        // Neither refusal may unlock accommodation for the guide.
        assertFalse(AppSettings.isShowAccommodation(sku, store));

        ((InAppGuideDialog.OptionSelectedListener) store).onOptionSelected(40);
        StartDriver.idle(300);
        enterCoupon("LIBYAGUIDE01");
        assertTrue(AppSettings.isShowAccommodation(sku, store));
        // validated, then consumed: a second time the server's answer reads "not valid" (801)
        assertEquals(801, (int) AccountApi.validateCoupon("LIBYAGUIDE01", sku, "demo_travel_app", store));
    }

    /** The purchase rule of the option card's buy button (option 43): the billing stand-in answers unpaid. */
    @Test
    @Config(shadows = InstalledPlayServices.class)
    public void job14APurchaseIsRefusedWithoutPlayServicesAndUnpaidWithThem() throws Exception {
        FragmentActivity store = openStore();
        // without Play services the purchase stops at their check, which offers to install them
        ((InAppGuideDialog.OptionSelectedListener) store).onOptionSelected(43);
        StartDriver.idle(300);
        // The error dialog fragment under this tag is the check's offer to install Play services.
        assertNotNull(store.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog"));
        // installed as on a device, the purchase reaches the billing stand-in, which answers unpaid
        PackageInfo gms = new PackageInfo();
        gms.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        // The package is installed at exactly the required version code, so InstalledPlayServices
        // reports SUCCESS instead of an update.
        gms.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        shadowOf(store.getPackageManager()).installPackage(gms);
        ((InAppGuideDialog.OptionSelectedListener) store).onOptionSelected(43);
        StartDriver.idle(300);
        AlertDialogFragment refused = find(store.getSupportFragmentManager(), AlertDialogFragment.class);
        // The refusal is shown as an alert fragment whose text argument begins with "Error
        // purchasing".
        assertTrue(refused.getArguments().getString("KY_TEXT").startsWith("Error purchasing"));
        String sku = AppSession.getInstallId(store);
        assertFalse(AppSettings.isListPoiAroundMe(sku, store));
        // An unpaid answer must leave both the point-list flag off and no purchase recorded in the
        // inventory for the guide.
        assertNull(((BaseInAppActivity) store).getInventory().getPurchase(sku));
        // After the refusal the store starts the splash screen activity.
        assertEquals(GuideContainerSplashScreenActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The Play services check the served library makes, from the installed package and its version:
     * this host can hold no package signed by Google, so the signature is left out.
     */
    @Implements(GoogleApiAvailability.class)
    public static class InstalledPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            try {
                // A version below the required code reports that an update is needed; an equal or
                // higher one reports success, so installing at exactly the required code gives
                // SUCCESS.
                return context.getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionCode
                        < GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                // With no package under that name at all, the service is reported missing, which
                // is what the first half of the purchase test relies on.
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    @Test
    public void job20UnlicensedDownloadStateShowsTheLicenceError() throws Exception {
        Activity splash = StartDriver.launch();
        // the expansion downloader reports "failed, unlicensed": its licence check always refuses
        ((IDownloaderClient) splash).onDownloadStateChanged(15);
        StartDriver.idle(300);
        // the licence error (the start's Play services dialog may show beside it)
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog).reduce((first, last) -> last).get();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("License error"));
        // The Contact us label can sit on either the positive or the negative button, so both are
        // checked and the one whose text matches is clicked.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (splash.getString(R.string.Contact_us).contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
            }
        }
        Intent mail = started(Intent.ACTION_SENDTO);
        // The mail body is the assertion message, and it must carry the "9382__" marker.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("9382__"));
    }

    @Test
    public void job17ExpiredWeatherCacheIsFetchedAgainAFreshOneIsKept() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Location tripoli = new Location("gps");
        tripoli.setLatitude(32.89);
        tripoli.setLongitude(13.19);
        // The first load fetches from the server and writes the cache file that the loop then
        // edits.
        WeatherLoader.load(tripoli, null, "tripoli", ctx);
        File cache = new File(StoragePaths.getInstance(ctx).getWeatherCachePath("tripoli_weather_en"));
        // Cache timestamps are compared in seconds, so the current time is taken in seconds too.
        long now = System.currentTimeMillis() / 1000;
        for (long age : new long[] {10 * 60, 3 * 3600}) {
            JSONObject cached = new JSONObject(CommonUtils.readStreamToString(new FileInputStream(cache)));
            // Only the last_fetch_tripoli time is moved back, by 600 s and then by 10800 s; the
            // rest of the cached answer is kept.
            CommonUtils.writeTextFile(cache.getPath(), cached.put("last_fetch_tripoli", now - age).toString());
            WeatherLoader.load(tripoli, null, "tripoli", ctx);
            long fetched = new JSONObject(CommonUtils.readStreamToString(new FileInputStream(cache))).getLong("last_fetch_tripoli");
            // a 10-minute-old cache is shown as it is; a 3-hour-old one is fetched again
            assertEquals(age > 7200, fetched >= now);
        }
    }
}
