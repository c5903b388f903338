package com.velbevik.view.trip;

import static com.velbevik.StartDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.ReviewQueries;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Job 9 from the launcher: the trip planner on the bundled guide, reached from the home's "My trip". */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

    static final int RED_CASTLE = 1001;
    static final int ARCH = 1002;
    static final int SQUARE = 1003;

    /** The guide home, with no trip left by an earlier test (the database handle is a singleton). */
    public static Activity home() throws Exception {
        Activity home = StartDriver.home();
        MtripDao dao = MtripDao.getInstance(home);
        for (String table : new String[] {"ZVISIT", "ZTRIP", "ZUSERREVIEW", "ZVOYAGE"}) {
            dao.execSQL("delete from " + table, new Object[0]);
        }
        Trip.clearTemplateShareId(home);
        Trip.clearCache();
        return home;
    }

    /** The planning start screen (dates, then planning): the home's "My trip". */
    static Activity myTrip(Activity home) throws Exception {
        StartDriver.tap(home, "My trip");
        Activity myTrip = StartDriver.next(home);
        assertTrue(myTrip.getClass().getName(), myTrip instanceof MyTripActivity);
        StartDriver.idle(1000);
        return myTrip;
    }

    /** Dates kept, "add places myself": the trip screen of a trip with dates. */
    public static Activity tripScreen(Activity home) throws Exception {
        Activity myTrip = myTrip(home);
        StartDriver.tap(myTrip, R.id.manualyAddPlaceLL);
        Activity trip = StartDriver.next(myTrip);
        assertTrue(trip.getClass().getName(), trip instanceof TripActivity);
        return trip;
    }

    /** Days picked from arrival to departure, then "add places myself": the trip screen of a trip on those days. */
    public static Activity tripScreen(Activity home, Calendar arrival, Calendar departure) throws Exception {
        Activity myTrip = myTrip(home);
        pickDate(myTrip, R.id.dateTripArrivalLL, arrival);
        pickDate(myTrip, R.id.dateTripDepartureLL, departure);
        StartDriver.tap(myTrip, R.id.manualyAddPlaceLL);
        Activity trip = StartDriver.next(myTrip);
        assertTrue(trip.getClass().getName(), trip instanceof TripActivity);
        return trip;
    }

    /** Taps the trip's menu button, then the entry with the label in the menu it opens. */
    public static void menu(Activity trip, String label) throws Exception {
        StartDriver.tap(trip, R.id.bmb);
        PopupWindow popup = shadowOf(trip.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        View entry = StartDriver.find(popup.getContentView(), label);
        assertNotNull(label, entry);
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        StartDriver.idle(500);
    }

    /** Picks the day in the date picker the view opens, then OK. */
    static void pickDate(Activity screen, int view, Calendar day) throws Exception {
        StartDriver.tap(screen, view);
        StartDriver.idle(300);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(300);
    }

    public static Calendar nextWeekday(int dayOfWeek) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        while (day.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            day.add(Calendar.DATE, 1);
        }
        return day;
    }

    /** Day number of each visit of the main trip to the place, as "day/period/order;". */
    static String visitsOf(MtripDao dao, int poi) {
        StringBuilder sb = new StringBuilder();
        Cursor c = dao.rawQuery("select zvisit.zdaynumber, zvisit.zperiodtype, zvisit.zorderinperiod from zvisit join ztrip"
                + " on ztrip.z_pk = zvisit.ztrip where ztrip.zismain = 1 and zvisit.zpoi = ? order by 1, 2, 3", new String[] {"" + poi});
        while (c.moveToNext()) {
            sb.append(c.getInt(0)).append('/').append(c.getInt(1)).append('/').append(c.getInt(2)).append(';');
        }
        c.close();
        return sb.toString();
    }

    static int count(MtripDao dao, String where) {
        Cursor c = dao.rawQuery("select count(*) from zvisit join ztrip on ztrip.z_pk = zvisit.ztrip"
                + " where ztrip.zismain = 1 and " + where, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * The texts of the screen's list once they hold the text, or after 30 s of real time: the list
     * loads in AsyncTasks, queued behind the other tasks the app has started.
     */
    static String listText(Activity activity, String wanted) throws Exception {
        String text = "";
        for (int i = 0; i < 100 && !text.contains(wanted); i++) {
            StartDriver.idle(200);
            Thread.sleep(300);
            text = texts(activity.findViewById(R.id.recyclerViewList));
        }
        return text;
    }

    static void until(Activity activity, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !activity.isFinishing(); i++) {
            StartDriver.idle(100);
        }
    }

    @Test
    public void aTripIsCreatedForDatesAndAPlaceFromTheAddListShowsInIt() throws Exception {
        Activity home = home();
        Activity myTrip = myTrip(home);
        // A departure before the arrival is told in a message; the screen stays.
        Calendar arrival = nextWeekday(Calendar.MONDAY);
        Calendar departure = (Calendar) arrival.clone();
        departure.add(Calendar.DATE, -2);
        pickDate(myTrip, R.id.dateTripArrivalLL, arrival);
        pickDate(myTrip, R.id.dateTripDepartureLL, departure);
        StartDriver.tap(myTrip, R.id.manualyAddPlaceLL);
        StartDriver.idle(1000);
        assertTrue(StartDriver.shownTexts(myTrip), StartDriver.shownTexts(myTrip).contains("Your departure date must be after your arrival date"));
        assertEquals(null, shadowOf(home.getApplication()).peekNextStartedActivity());
        StartDriver.tap(myTrip, "OK");

        departure.add(Calendar.DATE, 4);
        pickDate(myTrip, R.id.dateTripDepartureLL, departure);
        StartDriver.tap(myTrip, R.id.manualyAddPlaceLL);
        Activity trip = StartDriver.next(myTrip);
        assertTrue(trip.getClass().getName(), trip instanceof TripActivity);
        MtripDao dao = MtripDao.getInstance(trip);
        assertEquals(3, (int) Trip.getMainTrip(dao).getDayCount());

        // Add, the sights, then a sight's "+"; back on the trip it shows.
        menu(trip, "Add");
        StartDriver.tap(trip, "Sights");
        Activity places = StartDriver.next(trip);
        assertTrue(places.getClass().getName(), places instanceof GuideBrowserListActivity);
        View row = StartDriver.find(places, "Red Castle (Assaraya al-Hamra)");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.addToPoiListTB).performClick();
        StartDriver.idle(2000);
        assertEquals(1, count(dao, "zvisit.zpoi = " + RED_CASTLE));
        trip = StartDriver.back(places);
        assertTrue(trip.getClass().getName(), trip instanceof TripActivity);
        String text = listText(trip, "Red Castle (Assaraya al-Hamra)|");
        assertTrue(text, text.contains("Red Castle (Assaraya al-Hamra)|"));
        // The visit has no comment: its row shows none.
        assertFalse(text, text.contains("null"));
    }

    @Test
    public void theGeniusPlansTheMostPopularOpenPlacesOnTheTripDays() throws Exception {
        Activity myTrip = myTrip(home());
        // The user picks Thursday to Saturday; most sights of the guide close on Fridays.
        Calendar thursday = nextWeekday(Calendar.THURSDAY);
        Calendar saturday = (Calendar) thursday.clone();
        saturday.add(Calendar.DATE, 2);
        pickDate(myTrip, R.id.dateTripArrivalLL, thursday);
        pickDate(myTrip, R.id.dateTripDepartureLL, saturday);
        StartDriver.tap(myTrip, R.id.geniusLL);
        Activity genius = StartDriver.next(myTrip);
        assertTrue(genius.getClass().getName(), genius instanceof TripGeniusActivity);
        StartDriver.idle(1000);

        StartDriver.tap(genius, R.id.launchBtn);
        until(genius, 30);
        assertTrue(genius.isFinishing());
        MtripDao dao = MtripDao.getInstance(genius);
        // Places were planned, and none that closes on Fridays on the Friday.
        assertTrue(count(dao, "1 = 1") > 0);
        assertEquals(0, count(dao, "zvisit.zdaynumber = 2 and zvisit.zpoi in (select ZPOI from ZOPERATIONHOURS"
                + " where ZSTATE = 'closed' and ZFRIDAY = 1 and ZMONDAY = 0)"));
        // The most popular first: the guide's top sight is planned, its least popular sight is not.
        assertTrue(count(dao, "zvisit.zpoi = " + RED_CASTLE) > 0);
        assertEquals(0, count(dao, "zvisit.zpoi = 8001"));
    }

    /**
     * What the system delivers when the app asks for the location: the location service the app
     * started runs, and the platform's location manager reports the fix.
     */
    static void deliverFix(Activity shown, double latitude, double longitude) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) shown.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Intent started = shadowOf(shown.getApplication()).getNextStartedService();
        if (started != null && LocationService.class.getName().equals(started.getComponent().getClassName())) {
            Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        }
        StartDriver.idle(1000);
    }

    // The user has let the app use the location, with GPS on, and touches "from where I am".
    private static void chooseFromWhereIAm(Activity edit) throws Exception {
        shadowOf(edit.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) edit.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        View fromHere = StartDriver.find(edit, R.id.secondTB);
        long t = SystemClock.uptimeMillis();
        fromHere.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        fromHere.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void visitsAreSwitchedBetweenDaysAndReorderedFromWhereTheUserIs() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        Activity trip = tripScreen(home);
        int tripId = Trip.getMainTrip(dao).dbId;
        Visit.addVisitAtBestPosition(RED_CASTLE, 1, PlaceCategory.MORNING.id, tripId, trip, dao);
        Visit.addVisitAtBestPosition(SQUARE, 2, PlaceCategory.MORNING.id, tripId, trip, dao);
        Visit.addVisitAtBestPosition(ARCH, 2, PlaceCategory.MORNING.id, tripId, trip, dao);
        menu(trip, "Smart Order");
        Activity edit = StartDriver.next(trip);
        assertTrue(edit.getClass().getName(), edit instanceof TripActivitySwitchActivity);

        StartDriver.tap(edit, R.id.switchDayLL);
        StartDriver.tap(edit, R.id.nextDateBtn);
        StartDriver.tap(edit, R.id.switchDayBtn);
        StartDriver.idle(500);
        assertEquals("2/1/1;", visitsOf(dao, RED_CASTLE));
        assertEquals("1/1/1;", visitsOf(dao, SQUARE));

        // Reordered from where the user is, by the Arch.
        StartDriver.tap(edit, R.id.orderReorderLL);
        chooseFromWhereIAm(edit);
        deliverFix(edit, 32.8986, 13.1739);
        StartDriver.tap(edit, R.id.reOrderBtn);
        StartDriver.idle(3000);
        // From there the Arch comes first, then the square; the Red Castle stays first on day 2.
        String day1 = visitsOf(dao, ARCH) + visitsOf(dao, SQUARE);
        assertTrue(day1, day1.matches("1/\\d/1;1/\\d/2;"));
        assertTrue(visitsOf(dao, RED_CASTLE), visitsOf(dao, RED_CASTLE).matches("2/\\d/1;"));
    }

    @Test
    public void theReorderFromWhereTheUserIsUsesTheFixThatArrivesAfterTheTap() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        Activity trip = tripScreen(home);
        int tripId = Trip.getMainTrip(dao).dbId;
        Visit.addVisitAtBestPosition(SQUARE, 1, PlaceCategory.MORNING.id, tripId, trip, dao);
        Visit.addVisitAtBestPosition(ARCH, 1, PlaceCategory.MORNING.id, tripId, trip, dao);
        menu(trip, "Smart Order");
        Activity edit = StartDriver.next(trip);
        StartDriver.tap(edit, R.id.orderReorderLL);
        chooseFromWhereIAm(edit);
        // Re-order is tapped before any fix came: each of the two location requests gets the fix by the Arch.
        StartDriver.tap(edit, R.id.reOrderBtn);
        deliverFix(edit, 32.8986, 13.1739);
        deliverFix(edit, 32.8986, 13.1739);
        StartDriver.idle(3000);
        assertTrue(visitsOf(dao, ARCH) + visitsOf(dao, SQUARE), (visitsOf(dao, ARCH) + visitsOf(dao, SQUARE)).matches("1/\\d/1;1/\\d/2;"));
    }

    @Test
    public void theTripSettingsChangeAndTheResetEmptiesTheTrip() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        Activity trip = tripScreen(home);
        Visit.addVisitAtBestPosition(RED_CASTLE, 1, PlaceCategory.MORNING.id, Trip.getMainTrip(dao).dbId, trip, dao);
        menu(trip, "Settings");
        Activity settings = StartDriver.next(trip);
        assertTrue(settings.getClass().getName(), settings instanceof TripSettingActivity);
        StartDriver.idle(1000);

        ((EditText) StartDriver.find(settings, R.id.yourTripNameET)).setText("Tripoli weekend");
        StartDriver.tap(settings, R.id.saveBtn);
        StartDriver.idle(1000);
        Trip.clearCache();
        assertEquals("Tripoli weekend", Trip.getMainTrip(dao).name);

        StartDriver.tap(settings, R.id.resetTripBtn);
        StartDriver.idle(500);
        StartDriver.tap(settings, "Delete");
        StartDriver.idle(2000);
        assertEquals("", visitsOf(dao, RED_CASTLE));
    }

    @Test
    public void theTripSettingsSaveKeepsTheTripsUser() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        Activity trip = tripScreen(home);
        // The trip is user 42's, as the itinerary import stores it.
        dao.execSQL("update ztrip set zuserid = 42 where zismain = 1", new Object[0]);
        Trip.clearCache();
        menu(trip, "Settings");
        Activity settings = StartDriver.next(trip);
        StartDriver.idle(1000);
        ((EditText) StartDriver.find(settings, R.id.yourTripNameET)).setText("Tripoli weekend");
        StartDriver.tap(settings, R.id.saveBtn);
        StartDriver.idle(1000);
        Cursor c = dao.rawQuery("select zname, zuserid from ztrip where zismain = 1", null);
        assertTrue(c.moveToFirst());
        assertEquals("Tripoli weekend/42", c.getString(0) + "/" + c.getInt(1));
        c.close();
    }

    @Test
    public void aSignedInUserWithoutTripsGetsTheLoadScreenWhichShowsNoItineraryWhenTheServerCannotBeAsked() throws Exception {
        ReplacementServer server = StartDriver.startAccountServer();
        try {
            Activity load = StartDriver.signIn(home(), "demo@libya-guide.example", "demo-traveller");
            assertTrue(load.getClass().getName(), load instanceof LoadTripActivity);
            StartDriver.idle(2000);
            // The request dictionary's key is hidden in this build: the fetch fails before sending.
            assertEquals(View.VISIBLE, load.findViewById(R.id.no_itinerarie_found_ll).getVisibility());
            assertEquals(View.GONE, load.findViewById(R.id.loadingViewProgress).getVisibility());
        } finally {
            server.stop();
            System.clearProperty("guide.server");
        }
    }

    @Test
    public void aSuggestedItineraryIsListedAndOpensInThePlanner() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        // What the suggested-itinerary import stores for a server itinerary (its fetch needs the hidden key).
        Trip suggested = new Trip();
        suggested.shareId = 3101;
        suggested.name = "Two days in Tripoli";
        suggested.template = true;
        suggested.active = true;
        Trip.save(suggested, true, false, dao);
        Visit.addPoiVisit(-1, RED_CASTLE, 1, PlaceCategory.MORNING.id, 1, dao.findPkByShareId(3101, "ztrip"), null, dao);

        // Back from the trip: the planner offers the suggestions.
        Activity list = StartDriver.back(tripScreen(home));
        assertTrue(list.getClass().getName(), list instanceof SuggestedItineraryActivity);
        StartDriver.idle(1000);
        StartDriver.tap(list, "Two days in Tripoli");
        Activity trip = StartDriver.next(list);
        assertTrue(trip.getClass().getName(), trip instanceof TripActivity);
        assertTrue(listText(trip, "Red Castle (Assaraya al-Hamra)|").contains("Red Castle (Assaraya al-Hamra)|"));
    }

    /**
     * A voyage under way, of an agency that asks for reviews, whose itinerary visits the Red Castle, as the voyage import
     * stores it; the evening alarm fires while the guide is open, and the user opens the Red Castle's review from the
     * home's request for the day's reviews.
     */
    private static void reviewOfTheDaysVisit(Activity home, MtripDao dao) throws Exception {
        long now = System.currentTimeMillis();
        dao.execSQL("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN, ZMAINTRIP, ZNAME, ZGROUPID, ZSTARTDATE, ZENDDATE) values (77, 1, 501, 'Libya', 9, ?, ?)",
                new Object[] {now - 86400000L, now + 86400000L});
        dao.execSQL("delete from ZGROUPINFO where ZGROUPID = 9", new Object[0]);
        dao.execSQL("insert into ZGROUPINFO (ZGROUPID, ZNAME, ZHAS_REVIEW_ACTIVITIES) values (9, 'Libya Tours', 1)", new Object[0]);
        Trip.createForShareId(501, dao);
        Visit.addPoiVisit(-1, RED_CASTLE, 1, PlaceCategory.MORNING.id, 1, dao.findPkByShareId(501, "ztrip"), null, dao);
        home.sendBroadcast(new Intent(home.getPackageName() + ".action.URR").setClass(home, UserReviewReceiver.class));
        StartDriver.idle(1000);
        StartDriver.tap(home, "Rate it!");
        StartDriver.idle(1500);
        StartDriver.tap(home, "Red Castle (Assaraya al-Hamra)");
        StartDriver.idle(1000);
    }

    @Test
    public void theEveningReminderAsksForTheDaysReviewsAndAReviewIsSaved() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        reviewOfTheDaysVisit(home, dao);
        StartDriver.tap(home, R.id.ratingStar4);
        ((EditText) StartDriver.find(home, R.id.reviewET)).setText("Great views over the harbour");
        StartDriver.tap(home, R.id.validateBtn);
        StartDriver.idle(1500);

        Cursor c = dao.rawQuery("select zrating, ztext, zvoyageid from zuserreview where zpoi = ?", new String[] {"" + RED_CASTLE});
        assertTrue(c.moveToFirst());
        assertEquals("4.0/Great views over the harbour/77", c.getFloat(0) + "/" + c.getString(1) + "/" + c.getInt(2));
        c.close();
        c = ReviewQueries.getUnreviewedPois(dao);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void aReviewBeingWrittenKeepsItsTextWhenTheAppComesBack() throws Exception {
        Activity home = home();
        reviewOfTheDaysVisit(home, MtripDao.getInstance(home));
        ((EditText) StartDriver.find(home, R.id.reviewET)).setText("Great views over the harbour");

        // The user switches to another app, then comes back before saving.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(home);
        StartDriver.idle(500);
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        StartDriver.idle(1500);

        assertEquals("Great views over the harbour", ((EditText) StartDriver.find(home, R.id.reviewET)).getText().toString());
    }
}
