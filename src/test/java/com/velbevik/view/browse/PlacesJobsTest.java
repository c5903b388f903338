package com.velbevik.view.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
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
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.types.GuideType;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.browse.dialog.DateFilterFragment;
import com.velbevik.view.fragment.browse.dialog.SubjectOptionsDialog;
import com.velbevik.view.fragment.browse.dialog.TripDialog;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.dialog2.ReportPoiErrorDialog;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.map.locate.BrowseMapFragment;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;
import com.velbevik.view.fragment.poi.PoiFragment;
import com.velbevik.view.fragment.rating.RateReviewFragment;
import com.velbevik.view.fragment.search.PoiSearchFragment;
import com.velbevik.view.fragment.search.SearchStreetFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3-6 from the launcher on the bundled guide: browse lists, a place's detail, search, nearby. */
@RunWith(RobolectricTestRunner.class)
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

    static FragmentActivity home() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        StartDriver.idle(2000);
        return (FragmentActivity) home;
    }

    /** The place's detail page, opened as the house ad's mtrip:// link opens one (GuideAdsActivity). */
    static PoiFragment detail(FragmentActivity home, int poiId) throws Exception {
        PoiDialogFragment.showPoiWithPager(home.getSupportFragmentManager(), 61000, poiId, 1, false, 0);
        StartDriver.idle(3000);
        return find(home.getSupportFragmentManager(), PoiFragment.class);
    }

    static void type(Fragment page, String text) throws Exception {
        ((EditText) page.getView().findViewById(R.id.searchEditText)).setText(text);
        StartDriver.idle(3000);
    }

    @Test
    public void aSubjectListShowsItsPlacesAndTheSortOrdersThemByName() throws Exception {
        Activity home = home();
        AppNavigator.openBrowserList(home, true, GuideType.GUIDE, 1, -1);
        FragmentActivity list = (FragmentActivity) StartDriver.next(home);
        assertTrue(list.getClass().getName(), list instanceof GuideBrowserListActivity);
        StartDriver.idle(3000);
        List<String> sights = column(list, "select zname from zpoi where zsubject = 1");
        List<String> shown = texts(list.findViewById(R.id.recyclerViewList), R.id.poiTitleTV);
        assertTrue(shown.size() > 1);
        assertTrue(shown.toString(), sights.containsAll(shown));

        list.findViewById(R.id.sortBtn).performClick();
        StartDriver.idle(2000);
        ListView keys = find(list.getSupportFragmentManager(), DateFilterFragment.class).getDialog().findViewById(R.id.listView);
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (texts(keys.getChildAt(i), 0).contains("Name")) {
                keys.performItemClick(keys.getChildAt(i), i, i);
            }
        }
        StartDriver.idle(3000);
        shown = texts(list.findViewById(R.id.recyclerViewList), R.id.poiTitleTV);
        // Featured places first, then by name (PoiQueries.orderClause); not the popularity order shown before.
        assertTrue(shown.size() > 1);
        assertEquals(column(list, "select zname from zpoi where zsubject = 1 order by zfeatured desc, zname collate nocase limit " + shown.size()), shown);

        // The display filter: hiding the Mosques category takes the mosques off the list.
        assertTrue(shown.toString(), shown.contains("Ahmed Pasha Karamanli Mosque"));
        list.findViewById(R.id.displayBtnLL).performClick();
        StartDriver.idle(2000);
        ListView categories = find(list.getSupportFragmentManager(), SubjectOptionsDialog.class).getView().findViewById(R.id.listView);
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (texts(categories.getAdapter().getView(i, null, categories), 0).contains("Mosques")) {
                categories.performItemClick(null, i, i);
            }
        }
        StartDriver.idle(3000);
        shown = texts(list.findViewById(R.id.recyclerViewList), R.id.poiTitleTV);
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

    static List<String> titles(View screen) {
        return texts(screen.findViewById(R.id.recyclerViewList), R.id.poiTitleTV);
    }

    @Test
    public void onMyWayAndNearMyHotelListTheSightsAroundTheDaysVisits() throws Exception {
        FragmentActivity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        Trip.getMainTrip(dao);
        // It is lunch (period 3) of day 1: the Arch in the morning, Souq al-Mushir in the afternoon, the night at the Corinthia.
        dao.execSQL("update ztrip set zcurrentdaynumber = 1, zcurrentperiod = 3 where zismain = 1");
        for (String visit : new String[] {"1002, 1", "1006, 2", "1012, 8"}) {
            dao.execSQL("insert into zvisit (zdaynumber, zorderinperiod, zpoi, zperiodtype, ztrip) select 1, 0, " + visit + ", z_pk from ztrip where zismain = 1");
        }
        List<String> sights = column(home, "select zname from zpoi where zsubject = 1 and zidmtrip != 1002");
        try {
            AppNavigator.addToMyTripOnMyWay(1, home);
            Activity onMyWay = StartDriver.next(home);
            StartDriver.idle(3000);
            List<String> shown = titles(onMyWay.getWindow().getDecorView());
            assertTrue(shown.toString(), !shown.isEmpty() && sights.containsAll(shown));
            AppNavigator.addToMyTripNearAccommodation(1, home);
            Activity nearHotel = StartDriver.next(home);
            StartDriver.idle(3000);
            shown = titles(nearHotel.getWindow().getDecorView());
            assertTrue(shown.toString(), !shown.isEmpty() && sights.containsAll(shown));
        } finally {
            dao.execSQL("delete from zvisit where zdaynumber = 1 and zpoi in (1002, 1006, 1012)");
        }
    }

    @Test
    public void skipTheLinePassTourCheckInAndGeofenceListsShowTheirPlaces() throws Exception {
        FragmentActivity home = home();
        // Skip the line: a place's category line opens the tours that skip its line (tag 202).
        View page = detail(home, 1001).getView();
        page.findViewById(R.id.poiCategoryTV).performClick();
        StartDriver.idle(3000);
        DialogFragment skipLine = find(home.getSupportFragmentManager(), TripDialog.class);
        assertEquals("[Old City Walking Tour]", titles(skipLine.getDialog().getWindow().getDecorView()).toString());
        skipLine.dismiss();
        // The pass/tour list of the sights: the tours of the city pass (tag 69) that visit a sight.
        AppNavigator.openPassTourList(1, home);
        assertEquals("[Old City Walking Tour]", titles(opened(home)).toString());

        Location here = new Location("gps");
        here.setLatitude(32.8955);   // Martyrs' Square
        here.setLongitude(13.181);
        here.setTime(System.currentTimeMillis());
        LocationCache.getInstance().setLastLocation(here);
        // Check-in: the journal stores the chosen subject for the list (GuideTripJournalActivity.onSubjectSelected).
        AppSettings.getInstance(home).setInt("KY_CURRENT_SUBJECT_" + GuideBrowserCheckInListActivity.class.getName() + "_" + AppSession.getAppName(), 1);
        AppNavigator.openCheckInList(home);
        List<String> checkIn = titles(opened(home));   // several rows laid out, the nearest first
        assertTrue(checkIn.toString(), checkIn.size() > 1 && checkIn.get(0).equals("Martyrs' Square"));
        // The geofence alert's list (GeolocationService's notification) opens and lists the places.
        home.startActivity(new Intent(home, GuideBrowserGeofenceListActivity.class));
        List<String> shown = titles(opened(home));
        assertTrue(shown.toString(), !shown.isEmpty() && column(home, "select zname from zpoi").containsAll(shown));
    }

    @Test
    public void aSubjectListsPassButtonOpensTheCityPassToursOfItsPlaces() throws Exception {
        Activity home = home();
        AppNavigator.openBrowserList(home, true, GuideType.GUIDE, 3, -1);   // Restaurants: no pass tour visits one
        assertEquals(View.GONE, opened(home).findViewById(R.id.tour_container_id).getVisibility());
        AppNavigator.openBrowserList(home, true, GuideType.GUIDE, 1, -1);   // Sights: the Old City Walking Tour visits the Red Castle
        View passTour = opened(home).findViewById(R.id.tour_container_id);
        assertEquals(View.VISIBLE, passTour.getVisibility());
        passTour.performClick();
        Activity passList = StartDriver.next((Activity) passTour.getContext());
        StartDriver.idle(3000);
        assertTrue(passList instanceof GuideBrowserListPassTourActivity);
        assertEquals("[Old City Walking Tour]", titles(passList.getWindow().getDecorView()).toString());
    }

    static View opened(Activity from) throws Exception {
        Activity screen = StartDriver.next(from);
        StartDriver.idle(3000);
        return screen.getWindow().getDecorView();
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
    public void aPlaceShowsItsHoursAndPhotoAndKeepsAFavouriteAndAReview() throws Exception {
        FragmentActivity home = home();
        MtripDao.getInstance(home).execSQL("update zpoi set zfavorite = 0"); // the app's database outlives a test
        // The place opens from its row in the sights list searched for it (the pager re-runs the list's search and sort).
        AppNavigator.openBrowserList(home, true, GuideType.GUIDE, 1, -1);
        FragmentActivity list = (FragmentActivity) StartDriver.next(home);
        StartDriver.idle(3000);
        EditText search = list.findViewById(R.id.searchEditText);
        search.setText("c");   // the first letter opens the search
        search.setText("castle");
        StartDriver.idle(3000);
        RecyclerView rows = list.findViewById(R.id.recyclerViewList);
        String castle = "Red Castle (Assaraya al-Hamra)";
        assertEquals("[" + castle + ", Sabha Castle (Fort Elena)]", titles(rows).toString());
        rows.getChildAt(0).performClick();
        StartDriver.idle(3000);
        // A tap while searching refreshes the list's screen (BrowseUtils.handleAction): the dialog shows on the new one.
        list = ((ActivityController<FragmentActivity>) ReflectionHelpers.getField(shadowOf(list), "controller")).get();
        PoiFragment page = find(list.getSupportFragmentManager(), PoiFragment.class);
        View view = page.getView();
        assertEquals("[" + castle + "]", texts(view, R.id.poiNameTV).toString());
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
        find(page.getChildFragmentManager(), ReportPoiErrorDialog.class).onItemClick(null, null, 6, R.string.Closed);
        view.findViewById(R.id.reportErrorBtn).performClick();
        StartDriver.idle(2000);
        find(page.getChildFragmentManager(), ReportPoiErrorDialog.class).onItemClick(null, null, 4, R.string.Prices);
        StartDriver.idle(1000);
        View correction = find(page.getChildFragmentManager(), UserMessageDialog.class).getView();
        ((EditText) correction.findViewById(R.id.messageET)).setText("Entry 20 LYD");
        correction.findViewById(R.id.sendBtn).performClick();
        assertEquals("[closed/, /Entry 20 LYD]", column(home, "select ifnull(ztype,'') || '/' || ifnull(zpricinginfos,'')"
                + " from ZSUGGESTPOICORRECTION where zidmtrip = 1001 order by z_pk").toString());

        page.getParentFragment().getView().findViewById(R.id.favoriteBtn).performClick();
        StartDriver.idle(2000);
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
        assertEquals("[Red Castle (Assaraya al-Hamra)]", texts(favourites.findViewById(R.id.recyclerViewList), R.id.poiTitleTV).toString());
        MtripDao.getInstance(home).execSQL("update zpoi set zfavorite = 0");
    }

    @Test
    public void aHotelOpensItsBookingPageForTheChosenDates() throws Exception {
        FragmentActivity home = home();
        // As the hotel page's "book now" bar does (PoiDetailBaseFragment).
        AppNavigator.openBookingDate(home, "Corinthia Hotel Tripoli", "https://m.booking.com/hotel?aid=&hotel_id=7");
        FragmentActivity booking = (FragmentActivity) StartDriver.next(home);
        assertEquals("[Corinthia Hotel Tripoli]", texts(booking.findViewById(R.id.poiNameTv), 0).toString());
        booking.findViewById(R.id.nextBtn).performClick();
        StartDriver.idle(2000);
        String web = find(booking.getSupportFragmentManager(), WebViewDialog.class).getArguments().toString();
        assertTrue(web, web.matches(".*hotel_id=7&checkin=\\d{4}-\\d\\d-\\d\\d&checkout=\\d{4}-\\d\\d-\\d\\d.*"));
    }

    @Test
    public void searchFindsPlacesAndAStreetByName() throws Exception {
        FragmentActivity home = home();
        // A street of Tripoli as the guide's street-name file brings it (StreetName).
        MtripDao.getInstance(home).execSQL("insert into ZSTREETNAME (ZKEY, ZCITY, ZNAME) values (7, 'libya_tripoli', 'Omar Al Mukhtar Street')");
        // Streets are searched offline (online there is only the place page).
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.searchBtn).performClick();
        FragmentActivity search = (FragmentActivity) StartDriver.next(home);
        StartDriver.idle(2000);
        PoiSearchFragment places = find(search.getSupportFragmentManager(), PoiSearchFragment.class);
        type(places, "castle");
        assertEquals("[Red Castle (Assaraya al-Hamra), Red Castle Museum, Sabha Castle (Fort Elena)]", rows(places, "ZA_ZNAME").toString());

        search.findViewById(R.id.secondTB).performClick();
        StartDriver.idle(1000);
        SearchStreetFragment streets = find(search.getSupportFragmentManager(), SearchStreetFragment.class);
        type(streets, "mukhtar");
        assertEquals("[Omar Al Mukhtar Street]", rows(streets, "ZA_ZNAME").toString());
    }

    @Test
    public void nearbyOrdersPlacesByDistanceFromTheGivenLocation() throws Exception {
        FragmentActivity home = home();
        Location here = new Location("gps");
        here.setLatitude(32.8955);   // Martyrs' Square, Tripoli
        here.setLongitude(13.181);
        here.setTime(System.currentTimeMillis());
        LocationCache.getInstance().setLastLocation(here);
        ((GuideActivity) home).onLocationResult(0, 45525, here);
        StartDriver.idle(4000);
        DialogFragment nearby = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(NearbyDialogFragment.class.getName());
        List<String> names = texts(nearby.getDialog().getWindow().getDecorView(), R.id.poiTitleTV);
        assertTrue(names.toString(), names.size() > 1 && names.get(0).equals("Martyrs' Square"));
        float last = 0;
        for (String name : names) {
            List<String> at = column(home, "select zlatitude || ' ' || zlongitude from zpoi where zname = '" + name.replace("'", "''") + "'");
            float[] metres = new float[1];
            Location.distanceBetween(32.8955, 13.181, Double.parseDouble(at.get(0).split(" ")[0]), Double.parseDouble(at.get(0).split(" ")[1]), metres);
            assertTrue(name, metres[0] >= last);
            last = metres[0];
        }
    }

    @Test
    public void anEmptySearchFieldAPlaceWithoutCoordinatesAndAClosedDay() throws Exception {
        FragmentActivity home = home();
        home.findViewById(R.id.searchBtn).performClick();
        FragmentActivity search = (FragmentActivity) StartDriver.next(home);
        StartDriver.idle(2000);
        PoiSearchFragment places = find(search.getSupportFragmentManager(), PoiSearchFragment.class);
        type(places, "mosque");
        assertEquals(2, rows(places, "ZA_ZNAME").size());
        type(places, "");
        assertEquals(0, rows(places, "ZA_ZNAME").size());

        // Without coordinates the place shows, but offers no route and no locating on the map.
        MtripDao.getInstance(home).execSQL("update zpoi set zlatitude = null, zlongitude = null where z_pk = 1004");
        View view = detail(search, 1004).getView();
        assertEquals("[Gurgi Mosque]", texts(view, R.id.poiNameTV).toString());
        String hours = texts(view, R.id.hoursTV).toString();
        assertTrue(hours, hours.contains("Closed: from midnight to 23:59")); // its Friday closure, 00:00-23:59
        assertEquals(View.GONE, view.findViewById(R.id.routeBtn).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.locateOnMapBtn).getVisibility());
        MtripDao.getInstance(home).execSQL("update zpoi set zlatitude = 32.899, zlongitude = 13.175 where z_pk = 1004");

        // Red Castle is open on Mondays, closed on Fridays and on 31 December 2026 (noon UTC days).
        Database db = MtripDao.getInstance(home);
        long day = 86_400_000L;
        assertTrue(Poi.loadPoi(1001, db).isAvailable(new Date(1797249600000L), new Date(1797249600000L + day), db));
        assertFalse(Poi.loadPoi(1001, db).isAvailable(new Date(1797595200000L), new Date(1797595200000L + day), db));
        assertFalse(Poi.loadPoi(1001, db).isAvailable(new Date(1798675200000L), new Date(1798675200000L + day), db));
    }
}
