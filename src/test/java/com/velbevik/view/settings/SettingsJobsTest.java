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
import com.velbevik.AppNavigator;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.velbevik.StartDriver;
import com.velbevik.api.AccountApi;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Currency2;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.InAppGuideDialog;
import com.velbevik.view.fragment.setting.AppSettingsFragment;
import com.velbevik.view.fragment.setting.CleanDataFragment;
import com.velbevik.view.fragment.setting.ContactHelpFragment;
import com.velbevik.view.fragment.setting.CurrencyConverterFragment;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.fragment.setting.MorePanelFragment;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.fragment.weather.WeatherLoader;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.MorePanelListActivity;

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

/** Jobs 13, 14, 17 and 20 through the app as it is joined: settings, More panel, weather, store, licence error. */
// the app keeps its settings in singletons that outlive a test: the tests run in this order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    /** Drives the looper until the app starts an activity for the given action. */
    static Intent started(String action) throws Exception {
        Intent intent = null;
        for (int i = 0; i < 50 && (intent == null || !action.equals(intent.getAction())); i++) {
            StartDriver.idle(100);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void job13CleanDataDeletesADownloadedGuideAndContactHelpDials() throws Exception {
        FragmentActivity home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        MoreDialogFragment.showMoreDialog(home.getSupportFragmentManager());
        StartDriver.idle(1000);
        row(find(home.getSupportFragmentManager(), MoreDialogFragment.class).getView(),
                home.getString(R.string.Delete_guides_and_maps)).performClick();
        StartDriver.idle(300);
        CleanDataFragment clean = find(home.getSupportFragmentManager(), CleanDataFragment.class);
        View empty = clean.getView().findViewById(R.id.emptyView);
        for (int i = 0; i < 50 && empty.getVisibility() != View.VISIBLE; i++) {
            StartDriver.idle(100);
        }
        // its list is read from the hidden product mapping: empty
        assertEquals(View.VISIBLE, empty.getVisibility());
        // a downloaded guide's map goes once its deletion is confirmed (dialog 955)
        File map = new File(StoragePaths.getInstance(home).getMapFileInMaps("libya_benghazi"));
        assertTrue(map.getParentFile().mkdirs() | map.createNewFile());
        clean.onAccepted(955, "libya_benghazi", null);
        for (int i = 0; i < 50 && map.exists(); i++) {
            StartDriver.idle(100);
        }
        assertFalse(map.exists());

        ContactHelpFragment.show(home.getSupportFragmentManager());
        StartDriver.idle(300);
        find(home.getSupportFragmentManager(), ContactHelpFragment.class).getView().findViewById(R.id.callBtn).performClick();
        assertTrue(started(Intent.ACTION_DIAL).getDataString().startsWith("tel:"));
    }

    @Test
    public void job13SettingsChangesStick() throws Exception {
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
        // back as found, for the tests that follow
        root.findViewById(R.id.nextHomeCurrencyBtn).performClick();
        root.findViewById(R.id.previousLanguageBtn).performClick();
        StartDriver.idle(500);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h640dp") // the list's rows below the account row are laid out
    public void job13MorePanelShowsTheCityWeatherAndConvertsCurrencies() throws Exception {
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

    private static void option(FragmentActivity store, int button) throws Exception {
        InAppGuideDialog.showDialog(store.getSupportFragmentManager());
        StartDriver.idle(300);
        find(store.getSupportFragmentManager(), InAppGuideDialog.class).getView().findViewById(button).performClick();
        StartDriver.idle(300);
    }

    private static void enterCoupon(String code) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textET)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(3000);
    }

    private static FragmentActivity openStore() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        home.startActivity(new Intent(home, GuideIAMtripActivity.class));
        FragmentActivity store = (FragmentActivity) StartDriver.next(home);
        StartDriver.idle(2000);
        return store;
    }

    @Test
    public void job14StoreRestoresAndTakesACoupon() throws Exception {
        FragmentActivity store = openStore();
        // the product mapping is encrypted with a hidden key: the catalogue the code can read is empty
        RecyclerView.Adapter<?> catalogue = ((RecyclerView) store.findViewById(R.id.recyclerViewList)).getAdapter();
        assertEquals(0, catalogue.getItemCount());
        option(store, R.id.restorePurchasedBtn);
        StartDriver.idle(2000);
        assertNotEquals(catalogue, ((RecyclerView) store.findViewById(R.id.recyclerViewList)).getAdapter());

        option(store, R.id.addCouponCodeBtn);
        enterCoupon("LIBYAGUIDE01");
        String sku = AppSession.getInstallId(store);
        assertTrue(AppSettings.isShowAccommodation(sku, store));
        // validated, then consumed: the server refuses it a second time
        assertEquals(410, (int) AccountApi.validateCoupon("LIBYAGUIDE01", sku, "demo_travel_app", store));
    }

    @Test
    @Config(shadows = InstalledPlayServices.class)
    public void job14StoreRefusesAnInvalidCouponAndAnUnpaidPurchase() throws Exception {
        FragmentActivity store = openStore();
        option(store, R.id.addCouponCodeBtn);
        enterCoupon("LIBYA");
        Thread.sleep(2000); // a code of the wrong length is refused after a pause, with no request
        StartDriver.idle(300);
        assertEquals(store.getString(R.string.This_coupon_is_not_valid),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString());
        assertFalse(AppSettings.isShowAccommodation(AppSession.getInstallId(store), store));

        // without Play services the buy button stops at their check, which offers to install them
        option(store, R.id.buyBtn);
        assertNotNull(store.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog"));
        // installed as on a device, the purchase reaches the billing stand-in, which answers unpaid
        PackageInfo gms = new PackageInfo();
        gms.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        gms.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        shadowOf(store.getPackageManager()).installPackage(gms);
        option(store, R.id.buyBtn);
        AlertDialogFragment refused = find(store.getSupportFragmentManager(), AlertDialogFragment.class);
        assertTrue(refused.getArguments().getString("KY_TEXT").startsWith("Error purchasing"));
        String sku = AppSession.getInstallId(store);
        assertFalse(AppSettings.isListPoiAroundMe(sku, store));
        assertNull(((BaseInAppActivity) store).getInventory().getPurchase(sku));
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
                return context.getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionCode
                        < GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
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
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (splash.getString(R.string.Contact_us).contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
            }
        }
        Intent mail = started(Intent.ACTION_SENDTO);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("9382__"));
    }

    @Test
    public void job17ExpiredWeatherCacheIsFetchedAgainAFreshOneIsKept() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Location tripoli = new Location("gps");
        tripoli.setLatitude(32.89);
        tripoli.setLongitude(13.19);
        WeatherLoader.load(tripoli, null, "tripoli", ctx);
        File cache = new File(StoragePaths.getInstance(ctx).getWeatherCachePath("tripoli_weather_en"));
        long now = System.currentTimeMillis() / 1000;
        for (long age : new long[] {10 * 60, 3 * 3600}) {
            JSONObject cached = new JSONObject(CommonUtils.readStreamToString(new FileInputStream(cache)));
            CommonUtils.writeTextFile(cache.getPath(), cached.put("last_fetch_tripoli", now - age).toString());
            WeatherLoader.load(tripoli, null, "tripoli", ctx);
            long fetched = new JSONObject(CommonUtils.readStreamToString(new FileInputStream(cache))).getLong("last_fetch_tripoli");
            // a 10-minute-old cache is shown as it is; a 3-hour-old one is fetched again
            assertEquals(age > 7200, fetched >= now);
        }
    }
}
