package com.velbevik.view.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.PlatformFusedLocation;
import com.velbevik.StartDriver;
import com.velbevik.compass.CompassSensor;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.Poi;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.browse.dialog.SubjectOptionsDialog;
import com.velbevik.view.fragment.browse.dialog.TripDialog;
import com.velbevik.view.fragment.dialog.GeofenceSettingsFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.map.locate.BrowseMapFragment;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;
import com.velbevik.view.fragment.poi.PoiFragment;
import com.velbevik.view.fragment.rating.RateReviewFragment;
import com.velbevik.view.fragment.search.PoiSearchFragment;
import com.velbevik.view.fragment.search.SearchStreetFragment;
import com.velbevik.view.fragment.subject.SelectableSubjectDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.TripJobsTest;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 3-6 from the launcher on the bundled guide, by taps on shown views: browse lists, a place's
 * detail, search, nearby and geofence alerts. Play services' fused location answers from the platform
 * LocationManager, where a test hands in the device's fix.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformFusedLocation.class)
public class PlacesJobsTest {

    static List<String> texts(View view, int id, List<String> out) {
        if (view instanceof TextView && (id == 0 || view.getId() == id) && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), id, out);
        }
        return out;
    }

    static List<String> texts(View view, int id) {
        return texts(view, id, new ArrayList<>());
    }

    /** The first fragment of the class among the fragments of fm and their children. */
    static <T> T find(FragmentManager fm, Class<T> wanted) {
        for (Fragment f : fm.getFragments()) {
            T found = wanted.isInstance(f) ? wanted.cast(f) : f.isAdded() ? find(f.getChildFragmentManager(), wanted) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> column(Activity activity, String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = MtripDao.getInstance(activity).rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** A column of the rows a cursor list holds, sorted. */
    static List<String> rows(Fragment page, String column) {
        ListView list = page.getView().findViewById(R.id.poinOfInterestLV);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Cursor) {
                Cursor c = (Cursor) list.getAdapter().getItem(i);
                out.add(c.getString(c.getColumnIndex(column)));
            }
        }
        Collections.sort(out);
        return out;
    }

    static List<String> titles(View screen) {
        return texts(screen.findViewById(R.id.recyclerViewList), R.id.poiTitleTV);
    }

    /** A user's tap on the shown view with the text or id (StartDriver.tap), then what it starts loads. */
    static void tap(Activity activity, Object textOrId) throws Exception {
        StartDriver.tap(activity, textOrId);
        StartDriver.idle(3000);
    }

    static FragmentActivity home() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        StartDriver.idle(2000);
        return (FragmentActivity) home;
    }

    /** The subject's list, opened by its item on the guide home. */
    static FragmentActivity subjectList(Activity home, String subject) throws Exception {
        tap(home, subject);
        FragmentActivity list = (FragmentActivity) StartDriver.next(home);
        assertTrue(list.getClass().getName(), list instanceof GuideBrowserListActivity);
        StartDriver.idle(3000);
        return list;
    }

    /** The place's detail, opened from its row in the subject's list searched for the text. */
    static PoiFragment place(Activity home, String subject, String search, String name) throws Exception {
        FragmentActivity list = subjectList(home, subject);
        EditText field = list.findViewById(R.id.searchEditText);
        field.setText(search.substring(0, 1));   // the first letter opens the search
        field.setText(search);
        StartDriver.idle(3000);
        tap(list, name);
        // A tap while searching refreshes the list's screen (BrowseUtils.handleAction): the dialog shows on the new one.
        list = ((ActivityController<FragmentActivity>) ReflectionHelpers.getField(shadowOf(list), "controller")).get();
        PoiFragment page = find(list.getSupportFragmentManager(), PoiFragment.class);
        assertEquals("[" + name + "]", texts(page.getView(), R.id.poiNameTV).toString());
        return page;
    }

    static void type(Fragment page, String text) throws Exception {
        ((EditText) page.getView().findViewById(R.id.searchEditText)).setText(text);
        StartDriver.idle(3000);
    }

    static void sortBy(Activity list, String key) throws Exception {
        tap(list, R.id.sortBtn);
        tap(list, key);
    }

    static Location fix(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    /** The user allows location and the system has the device's fix. */
    static void deviceAt(Application app, Location here) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    @Test
    public void aSubjectListShowsItsPlacesAndEachSortKeyOrdersThem() throws Exception {
        FragmentActivity list = subjectList(home(), "Sights");
        List<String> shown = titles(list.getWindow().getDecorView());
        assertTrue(shown.size() > 1);
        assertTrue(shown.toString(), column(list, "select zname from zpoi where zsubject = 1").containsAll(shown));

        // Featured places first by name (PoiQueries.orderByClause); by popularity rank; by price range.
        String[][] orders = {{"Name", "zfeatured desc, zname"}, {"Popularity", "zfeatured desc, zpopularityrank desc, zname"},
                {"Price", "zpricerange desc, zname"}};
        for (String[] order : orders) {
            sortBy(list, order[0]);
            shown = titles(list.getWindow().getDecorView());
            assertTrue(shown.size() > 1);
            assertEquals(order[0], column(list, "select zname from zpoi where zsubject = 1 order by " + order[1]
                    + " collate nocase limit " + shown.size()), shown);
        }

        // The display filter: hiding the Mosques category takes the mosques off the list.
        sortBy(list, "Name");
        assertTrue(shown.toString(), titles(list.getWindow().getDecorView()).contains("Ahmed Pasha Karamanli Mosque"));
        list.findViewById(R.id.displayBtnLL).performClick();
        StartDriver.idle(2000);
        ListView categories = find(list.getSupportFragmentManager(), SubjectOptionsDialog.class).getView().findViewById(R.id.listView);
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (texts(categories.getAdapter().getView(i, null, categories), 0).contains("Mosques")) {
                categories.performItemClick(null, i, i);
            }
        }
        StartDriver.idle(3000);
        shown = titles(list.getWindow().getDecorView());
        MtripDao.getInstance(list).execSQL("update zcategory set zisselected = 1"); // the app's database outlives a test
        assertTrue(shown.toString(), shown.size() > 1 && !shown.contains("Ahmed Pasha Karamanli Mosque"));
        // The accommodation list (900000) offers the accommodation categories only.
        assertEquals("[Hotels]", categoryNames(list, 900000).toString());

        // The list's map holds the browse map alone (no exploration map beside it).
        list.findViewById(R.id.mapBtn).performClick();
        FragmentActivity map = (FragmentActivity) StartDriver.next(list);
        StartDriver.idle(2000);
        assertTrue(find(map.getSupportFragmentManager(), BrowseMapFragment.class) != null);
        assertEquals(null, find(map.getSupportFragmentManager(), MapFragment.class));
    }

    @Test
    public void theFavouritesSubjectPickersShowAllSelectsEverySubjectAfterASingleChoice() throws Exception {
        FragmentActivity home = home();
        MtripDao.getInstance(home).execSQL("update zsubject set ZISSELECTEDBYUSER = 1"); // the app's database outlives a test
        tap(home, R.id.favoriteBtn);
        FragmentActivity favourites = (FragmentActivity) StartDriver.next(home);
        StartDriver.idle(3000);
        tap(favourites, R.id.displayBtnLL);
        StartDriver.idle(2000);
        DialogFragment picker = find(favourites.getSupportFragmentManager(), SelectableSubjectDialog.class);
        ListView subjects = picker.getView().findViewById(R.id.listView);
        assertTrue(subjects.getAdapter().getCount() > 1);
        // One subject is turned off, then "show all" turns every subject on again.
        subjects.performItemClick(null, 0, 0);
        StartDriver.idle(2000);
        tap(favourites, R.id.displayAllBtn);
        StartDriver.idle(2000);
        List<String> off = column(home, "select zidmtrip from zsubject where ifnull(ZISSELECTEDBYUSER, 0) != 1");
        MtripDao.getInstance(home).execSQL("update zsubject set ZISSELECTEDBYUSER = 1");
        assertEquals("[]", off.toString());
    }

    static List<String> categoryNames(Activity activity, int subjectId) {
        List<String> out = new ArrayList<>();
        try (Cursor c = com.velbevik.model.Category.queryCategoriesForSubject(MtripDao.getInstance(activity), subjectId)) {
            while (c.moveToNext()) {
                out.add(c.getString(1));
            }
        }
        return out;
    }

    @Test
    public void passTourSkipTheLineAndCheckInListsShowTheirPlaces() throws Exception {
        FragmentActivity home = home();
        // Restaurants: no pass tour visits one
        assertEquals(View.GONE, subjectList(home, "Restaurants").findViewById(R.id.tour_container_id).getVisibility());
        // Sights: the Old City Walking Tour (city pass, tag 69) visits the Red Castle
        View passTour = subjectList(home, "Sights").findViewById(R.id.tour_container_id);
        assertEquals(View.VISIBLE, passTour.getVisibility());
        passTour.performClick();
        Activity passList = StartDriver.next((Activity) passTour.getContext());
        StartDriver.idle(3000);
        assertTrue(passList instanceof GuideBrowserListPassTourActivity);
        assertEquals("[Old City Walking Tour]", titles(passList.getWindow().getDecorView()).toString());

        // Skip the line: the place's category line opens the tours that skip its line (tag 202).
        PoiFragment page = place(home, "Sights", "castle", "Red Castle (Assaraya al-Hamra)");
        page.getView().findViewById(R.id.poiCategoryTV).performClick();
        StartDriver.idle(3000);
        DialogFragment skipLine = find(page.getActivity().getSupportFragmentManager(), TripDialog.class);
        assertEquals("[Old City Walking Tour]", titles(skipLine.getDialog().getWindow().getDecorView()).toString());

        // Check-in: the journal's add menu, its subject, then the list nearest first from the device's fix (the
        // one the home's Nearby read, then closed).
        deviceAt(home.getApplication(), fix(32.8955, 13.181));   // Martyrs' Square
        tap(home, R.id.nearByBtn);
        tap(home, R.id.backBtn);
        tap(home, R.id.journalBtn);
        Activity journal = StartDriver.next(home);
        tap(journal, R.id.addNewJournalBtn);
        tap(journal, "Check-In");
        tap(journal, "Sights");
        Activity checkIn = StartDriver.next(journal);
        StartDriver.idle(3000);
        assertTrue(checkIn instanceof GuideBrowserCheckInListActivity);
        List<String> shown = titles(checkIn.getWindow().getDecorView());   // several rows laid out, the nearest first
        assertTrue(shown.toString(), shown.size() > 1 && shown.get(0).equals("Martyrs' Square"));
    }

    /** A tour tapped in the skip-the-line list looks its link up in the background; the device turned meanwhile keeps the list. */
    @Test
    public void theSkipTheLineListOutlivesTheScreenTurningWhileATappedTourLoads() throws Exception {
        PoiFragment page = place(home(), "Sights", "castle", "Red Castle (Assaraya al-Hamra)");
        page.getView().findViewById(R.id.poiCategoryTV).performClick();
        StartDriver.idle(3000);
        FragmentActivity list = page.getActivity();
        View row = StartDriver.find(list, "Old City Walking Tour");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ((ActivityController<FragmentActivity>) ReflectionHelpers.getField(shadowOf(list), "controller")).recreate();
        StartDriver.idle(3000);
        list = ((ActivityController<FragmentActivity>) ReflectionHelpers.getField(shadowOf(list), "controller")).get();
        DialogFragment skipLine = find(list.getSupportFragmentManager(), TripDialog.class);
        assertEquals("[Old City Walking Tour]", titles(skipLine.getDialog().getWindow().getDecorView()).toString());
    }

    @Test
    public void aPlaceShowsItsHoursAndPhotoAndKeepsAFavouriteAndAReview() throws Exception {
        FragmentActivity home = home();
        MtripDao.getInstance(home).execSQL("update zpoi set zfavorite = 0"); // the app's database outlives a test
        // The place opens from its row in the sights list searched for it (the pager re-runs the list's search and sort).
        String castle = "Red Castle (Assaraya al-Hamra)";
        PoiFragment page = place(home, "Sights", "castle", castle);
        View view = page.getView();
        String hours = texts(view, R.id.hoursTV).toString();
        assertTrue(hours, hours.contains("from 09:00 to 17:00") && hours.contains("12/31/26"));

        // The place's own photo (ZPOI.ZPICTURE, a picture id): tapping it offers the photo among the sources.
        assertEquals("poi_1001.jpg", page.poi.picture);
        view.findViewById(R.id.pictureAttractionDescription).performClick();
        StartDriver.idle(2000);
        assertTrue(find(page.getChildFragmentManager(), PhotoSourceDialog.class) != null);

        // Report error: Closed is stored at once, Prices after the correction form's text.
        view.findViewById(R.id.reportErrorBtn).performClick();
        StartDriver.idle(2000);
        StartDriver.tap(page.getActivity(), page.getString(R.string.Closed));
        view.findViewById(R.id.reportErrorBtn).performClick();
        StartDriver.idle(2000);
        StartDriver.tap(page.getActivity(), page.getString(R.string.Prices));
        StartDriver.idle(1000);
        View correction = find(page.getChildFragmentManager(), UserMessageDialog.class).getView();
        ((EditText) correction.findViewById(R.id.messageET)).setText("Entry 20 LYD");
        correction.findViewById(R.id.sendBtn).performClick();
        assertEquals("[closed/, /Entry 20 LYD]", column(home, "select ifnull(ztype,'') || '/' || ifnull(zpricinginfos,'')"
                + " from ZSUGGESTPOICORRECTION where zidmtrip = 1001 order by z_pk").toString());

        // The pager's favourite button shows the place's state (not yet a favourite) and keeps it.
        TextView favourite = page.getParentFragment().getView().findViewById(R.id.favoriteBtn);
        assertTrue(favourite.isShown());
        assertEquals(" , ", favourite.getText().toString());
        favourite.performClick();
        StartDriver.idle(2000);
        assertEquals(" . ", favourite.getText().toString());
        view.findViewById(R.id.rateItPoiDetailBtn).performClick();
        StartDriver.idle(2000);
        View form = find(page.getChildFragmentManager(), RateReviewFragment.class).getView();
        ((RatingBarWithView) form.findViewById(R.id.ratingBarWV)).setRating(3);
        ((EditText) form.findViewById(R.id.nameET)).setText("Amina");
        ((EditText) form.findViewById(R.id.reviewET)).setText("Worth the climb");
        form.findViewById(R.id.saveBtn).performClick();
        StartDriver.idle(3000);
        assertEquals("[1]", column(home, "select zrating = 4 from zuserrating where zpoi = 1001").toString());
        assertEquals("[Worth the climb]", column(home, "select ztext from zreview where zpoi = 1001").toString());

        // The favourite sticks: the favourites list (the home's favourite button) shows the place.
        home.findViewById(R.id.favoriteBtn).performClick();
        Activity favourites = StartDriver.next(home);
        StartDriver.idle(3000);
        assertEquals("[" + castle + "]", titles(favourites.getWindow().getDecorView()).toString());
        MtripDao.getInstance(home).execSQL("update zpoi set zfavorite = 0");
    }

    @Test
    public void aHotelsBookBarOpensItsBookingPageForTheChosenDates() throws Exception {
        PoiFragment page = place(home(), "Hotels", "corinthia", "Corinthia Hotel Tripoli");
        View book = page.getView().findViewById(R.id.bookNowBarBtn);
        assertTrue(book.isShown());
        book.performClick();
        FragmentActivity booking = (FragmentActivity) StartDriver.next(page.getActivity());
        assertEquals("[Corinthia Hotel Tripoli]", texts(booking.findViewById(R.id.poiNameTv), 0).toString());
        booking.findViewById(R.id.nextBtn).performClick();
        StartDriver.idle(2000);
        String web = find(booking.getSupportFragmentManager(), WebViewDialog.class).getArguments().toString();
        assertTrue(web, web.matches(".*hotel_id=7&.*&checkin=\\d{4}-\\d\\d-\\d\\d&checkout=\\d{4}-\\d\\d-\\d\\d.*"));
    }

    /** The home's search button: the search screen. */
    private static FragmentActivity openSearch(FragmentActivity home) throws Exception {
        home.findViewById(R.id.searchBtn).performClick();
        FragmentActivity search = (FragmentActivity) StartDriver.next(home);
        StartDriver.idle(2000);
        return search;
    }

    @Test
    @Config(shadows = StartDriver.Jobs.class)
    public void searchFindsPlacesAndAStreetByName() throws Exception {
        FragmentActivity home = home();
        ReplacementServer server = StartDriver.startAccountServer();
        try {
            // The guide's update (More, Update Content / Sync, Update) brings the server's street-name file (StreetName).
            Activity more = StartDriver.openMorePanel(home);
            tap(more, home.getString(R.string.Update_Content___Sync));
            tap(more, R.id.updateTB);
            StartDriver.idle(500);
            StartDriver.Jobs.runAll();
        } finally {
            server.stop();
            System.clearProperty("guide.server");
        }
        // Streets are searched offline (online there is only the place page).
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FragmentActivity search = openSearch(home);
        PoiSearchFragment places = find(search.getSupportFragmentManager(), PoiSearchFragment.class);
        type(places, "castle");
        assertEquals("[Red Castle (Assaraya al-Hamra), Red Castle Museum, Sabha Castle (Fort Elena)]", rows(places, "ZA_ZNAME").toString());

        search.findViewById(R.id.secondTB).performClick();
        StartDriver.idle(1000);
        SearchStreetFragment streets = find(search.getSupportFragmentManager(), SearchStreetFragment.class);
        type(streets, "mukhtar");
        assertEquals("[Omar Al Mukhtar Street]", rows(streets, "ZA_ZNAME").toString());
    }

    /** The connection drops while the (online, one-page) search shows; the user then types: the pager keeps its page. */
    @Test
    public void theSearchKeepsItsPageWhenTheConnectionDropsWhileItShows() throws Exception {
        FragmentActivity home = home();
        FragmentActivity search = openSearch(home);
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PoiSearchFragment places = find(search.getSupportFragmentManager(), PoiSearchFragment.class);
        type(places, "castle");
        assertEquals("[Red Castle (Assaraya al-Hamra), Red Castle Museum, Sabha Castle (Fort Elena)]", rows(places, "ZA_ZNAME").toString());
    }

    @Test
    public void searchedPlacesShowTheirDistanceFromTheDevicesFix() throws Exception {
        FragmentActivity home = home();
        deviceAt(home.getApplication(), fix(32.8955, 13.181));   // Martyrs' Square, Tripoli
        tap(home, R.id.nearByBtn);   // the nearby list finds the device's fix
        FragmentActivity search = openSearch(home);
        PoiSearchFragment places = find(search.getSupportFragmentManager(), PoiSearchFragment.class);
        type(places, "castle");
        List<String> distances = texts(places.getView().findViewById(R.id.poinOfInterestLV), R.id.poiDistanceTV);
        assertFalse(distances.isEmpty());
        assertFalse(distances.toString(), distances.contains(""));
    }

    @Test
    public void nearbyOrdersPlacesByDistanceFromTheDevicesFix() throws Exception {
        FragmentActivity home = home();
        deviceAt(home.getApplication(), fix(32.8955, 13.181));   // Martyrs' Square, Tripoli
        home.findViewById(R.id.nearByBtn).performClick();
        StartDriver.idle(4000);
        DialogFragment nearby = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(NearbyDialogFragment.class.getName());
        List<String> names = texts(nearby.getDialog().getWindow().getDecorView(), R.id.poiTitleTV);
        assertTrue(names.toString(), names.size() > 1 && names.get(0).equals("Martyrs' Square"));
        assertNearestFirst(home, names, 32.8955, 13.181);
    }

    /**
     * The device has a compass. In the nearby dialog the user goes to the third subject's page (the
     * first page's list is dropped) and closes the dialog: no compass keeps listening to the sensors.
     */
    @Test
    public void theNearbyDialogsCompassesStopListeningWhenItCloses() throws Exception {
        FragmentActivity home = home();
        SensorManager sensors = (SensorManager) home.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        deviceAt(home.getApplication(), fix(32.8955, 13.181));
        tap(home, R.id.nearByBtn);
        StartDriver.idle(4000);
        DialogFragment nearby = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(NearbyDialogFragment.class.getName());
        ViewGroup subjects = nearby.getDialog().getWindow().getDecorView().findViewById(R.id.icon_subjects_list);
        assertTrue(String.valueOf(subjects.getChildCount()), subjects.getChildCount() > 2);
        assertFalse(compasses(sensors).isEmpty());
        subjects.getChildAt(2).performClick();
        StartDriver.idle(2000);
        nearby.getDialog().onBackPressed();
        StartDriver.idle(2000);
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag(NearbyDialogFragment.class.getName()));
        assertEquals("[]", compasses(sensors).toString());
    }

    static List<SensorEventListener> compasses(SensorManager sensors) {
        List<SensorEventListener> out = new ArrayList<>();
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            if (listener instanceof CompassSensor) {
                out.add(listener);
            }
        }
        return out;
    }

    /** The places are listed by their distance from the point, nearest first. */
    static void assertNearestFirst(Activity activity, List<String> names, double latitude, double longitude) {
        float last = 0;
        for (String name : names) {
            List<String> at = column(activity, "select zlatitude || ' ' || zlongitude from zpoi where zname = '" + name.replace("'", "''") + "'");
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, Double.parseDouble(at.get(0).split(" ")[0]), Double.parseDouble(at.get(0).split(" ")[1]), metres);
            assertTrue(name, metres[0] >= last);
            last = metres[0];
        }
    }

    /**
     * From the trip, the opener (a shown text, or the menu's Add for null), the subject, then the
     * place's "+" in the list that opens; back on the trip.
     */
    static Activity addToTrip(Activity trip, String opener, String subject, String place) throws Exception {
        if (opener == null) {
            TripJobsTest.menu(trip, "Add");
        } else {
            StartDriver.tap(trip, opener);
        }
        tap(trip, subject);
        Activity list = StartDriver.next(trip);
        StartDriver.idle(3000);
        View row = StartDriver.find(list, place);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        StartDriver.find(row, R.id.addToPoiListTB).performClick();
        StartDriver.idle(2000);
        // An accommodation's period closes the list after one pick; otherwise the user goes back.
        trip = shadowOf(list.getApplication()).peekNextStartedActivity() != null ? StartDriver.next(list) : StartDriver.back(list);
        StartDriver.idle(3000);
        return trip;
    }

    @Test
    public void theTripsNearAccommodationAndOnMyWayListsShowThePlacesAroundTheDaysVisits() throws Exception {
        // A trip from Monday to Wednesday: the Red Castle, added to its first day below, closes on Fridays.
        Calendar monday = TripJobsTest.nextWeekday(Calendar.MONDAY);
        Calendar wednesday = (Calendar) monday.clone();
        wednesday.add(Calendar.DATE, 2);
        Activity trip = addToTrip(TripJobsTest.tripScreen(TripJobsTest.home(), monday, wednesday), "Specify your accommodation", "Hotels", "Corinthia Hotel Tripoli");
        // Add, then Private Place (item 12111112): the current period's subject (morning: sights) by distance from the hotel.
        TripJobsTest.menu(trip, "Add");
        tap(trip, "Private Place");
        Activity near = StartDriver.next(trip);
        StartDriver.idle(3000);
        assertTrue(near.getClass().getName(), near instanceof GuideBrowserNearAccomodationListActivity);
        List<String> shown = titles(near.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.size() > 1 && shown.get(0).equals("Algeria Square"));
        assertTrue(shown.toString(), column(near, "select zname from zpoi where zsubject = 1").containsAll(shown));
        assertNearestFirst(near, shown, 32.8996, 13.1902);

        // The Red Castle in the morning, a restaurant moved to lunch (Smart Order), whose row the user then picks.
        trip = addToTrip(addToTrip(StartDriver.back(near), null, "Sights", "Red Castle (Assaraya al-Hamra)"), null, "Restaurants", "Al-Saraya Restaurant");
        TripJobsTest.menu(trip, "Smart Order");
        Activity order = StartDriver.next(trip);
        StartDriver.idle(2000);
        tap(order, "Al-Saraya Restaurant");
        tap(order, "Lunch");
        tap(order, "Al-Saraya Restaurant");
        ShadowDialog.getLatestDialog().onBackPressed();   // the system's Back closes the period dialog
        trip = StartDriver.back(order);
        StartDriver.idle(3000);
        // On my way: the lunch subject's places not in the trip within 500 m of the visit before (Red Castle) or after (the hotel).
        TripJobsTest.menu(trip, "Add");
        tap(trip, "On my way");
        Activity onMyWay = StartDriver.next(trip);
        StartDriver.idle(3000);
        assertTrue(onMyWay.getClass().getName(), onMyWay instanceof GuideBrowserOnMyWayListActivity);
        assertEquals("[Café in the Old City]", titles(onMyWay.getWindow().getDecorView()).toString());
    }

    @Test
    @Config(shadows = StartDriver.Jobs.class)
    public void geofenceAlertsListThePlacesTheDeviceEntered() throws Exception {
        FragmentActivity home = home();
        Application app = home.getApplication();
        MtripDao dao = MtripDao.getInstance(app);
        try {
            // The home's alerts item opens their settings; ticking Sights enables Save.
            tap(home, "Nearby alerts");
            View root = find(home.getSupportFragmentManager(), GeofenceSettingsFragment.class).getView();
            View save = root.findViewById(R.id.saveBtn);
            assertFalse(save.isEnabled());
            tap(home, "Sights");
            tap(home, "Museums");
            assertTrue(root.findViewById(R.id.recyclerViewList).getHeight() > 0 && save.getHeight() > 0 && save.isEnabled());
            deviceAt(app, fix(32.8700, 13.1000));   // the device is outside Tripoli
            tap(home, R.id.saveBtn);
            // The system runs the location service the app started; the device then enters Tripoli's old city.
            Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(32.8955, 13.181));
            Intent event = null;
            for (int i = 0; i < 50 && event == null; i++) {
                StartDriver.idle(200);
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    if (sent.getComponent() != null && sent.getComponent().getClassName().equals(GeofenceBroadcastReceiver.class.getName())) {
                        event = sent;
                    }
                }
            }
            assertNotNull(event);
            // The geofencing event reaches the app's receiver, whose queued work the system runs.
            new GeofenceBroadcastReceiver().onReceive(app, event);
            StartDriver.Jobs.runAll();

            // The alert for the places entered opens their list: those places of the ticked subjects only
            // (Sights, Museums; no restaurant or shop), nothing outside Tripoli.
            Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(900011);
            assertEquals("New Location Found", alert.extras.getString(Notification.EXTRA_TITLE));
            String named = String.valueOf(alert.extras.get(Notification.EXTRA_BIG_TEXT));
            assertTrue(named, column(home, "select zname from zpoi where zsubject in (1, 2)").containsAll(Arrays.asList(named.split("\n"))));
            alert.contentIntent.send();
            Activity list = StartDriver.next(home);
            StartDriver.idle(3000);
            assertTrue(list.getClass().getName(), list instanceof GuideBrowserGeofenceListActivity);
            List<String> shown = titles(list.getWindow().getDecorView());
            assertTrue(shown.toString(), shown.size() > 1 && column(list, "select zname from zpoi where zgeofence_position > 0 and zsubject in (1, 2)").containsAll(shown));
            assertFalse(shown.toString(), column(list, "select zname from zpoi where zcity != 1").stream().anyMatch(shown::contains));
        } finally {
            dao.execSQL("update zpoi set zgeofence_position = null, zgeofence_notified = null");
            dao.execSQL("update zsubject set zageofenceactive = 0");
        }
    }

    @Test
    public void anEmptySearchFieldAPlaceWithoutCoordinatesAndAClosedDay() throws Exception {
        FragmentActivity home = home();
        FragmentActivity search = openSearch(home);
        PoiSearchFragment places = find(search.getSupportFragmentManager(), PoiSearchFragment.class);
        type(places, "mosque");
        assertEquals(2, rows(places, "ZA_ZNAME").size());
        type(places, "");
        assertEquals(0, rows(places, "ZA_ZNAME").size());

        // Without coordinates the place shows, but offers no route and no locating on the map.
        MtripDao.getInstance(home).execSQL("update zpoi set zlatitude = null, zlongitude = null where z_pk = 1004");
        try {
            type(places, "gurgi");
            tap(search, "Gurgi Mosque");
            View view = find(search.getSupportFragmentManager(), PoiFragment.class).getView();
            assertEquals("[Gurgi Mosque]", texts(view, R.id.poiNameTV).toString());
            String hours = texts(view, R.id.hoursTV).toString();
            assertTrue(hours, hours.contains("Closed: from midnight to 23:59")); // its Friday closure, 00:00-23:59
            assertEquals(View.GONE, view.findViewById(R.id.routeBtn).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.locateOnMapBtn).getVisibility());
        } finally {
            MtripDao.getInstance(home).execSQL("update zpoi set zlatitude = 32.899, zlongitude = 13.175 where z_pk = 1004");
        }

        // Red Castle is open on Mondays, closed on Fridays and on 31 December 2026 (noon UTC days).
        Database db = MtripDao.getInstance(home);
        long day = 86_400_000L;
        assertTrue(Poi.loadPoi(1001, db).isAvailable(new Date(1797249600000L), new Date(1797249600000L + day), db));
        assertFalse(Poi.loadPoi(1001, db).isAvailable(new Date(1797595200000L), new Date(1797595200000L + day), db));
        assertFalse(Poi.loadPoi(1001, db).isAvailable(new Date(1798675200000L), new Date(1798675200000L + day), db));
    }
}
