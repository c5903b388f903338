package com.velbevik.view.trip;

import static com.velbevik.StartDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.ReviewQueries;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialogFragment;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.dialog.ResetTripDialogFragment;
import com.velbevik.view.trip.dialog.SwitchDayDialog;
import com.velbevik.view.trip.dialog.SwitchOrderDialog;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9 from the launcher: the trip planner on the bundled guide. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

    static final int RED_CASTLE = 1001;
    static final int ARCH = 1002;
    static final int SQUARE = 1003;

    /** The guide home, with no trip left by an earlier test (the database handle is a singleton). */
    static Activity home() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        MtripDao dao = MtripDao.getInstance(home);
        for (String table : new String[] {"ZVISIT", "ZTRIP", "ZUSERREVIEW", "ZVOYAGE"}) {
            dao.execSQL("delete from " + table, new Object[0]);
        }
        Trip.clearTemplateShareId(home);
        Trip.clearCache();
        return home;
    }

    /**
     * The guide's first day period (Morning in the bundled guide; the database is shared by all the
     * test classes, and another one replaces the guide's periods).
     */
    static int firstPeriod(MtripDao dao) {
        Cursor c = dao.rawQuery("select ZPERIODTYPECONFITEM.ZPERIODTYPE from zguide join ZPERIODTYPECONFITEM on ZPERIODTYPECONFITEM.ZPERIODTYPECONF"
                + " = zguide.ZPERIODTYPECONF join ZPERIODTYPE on ZPERIODTYPE.ZIDMTRIP = ZPERIODTYPECONFITEM.ZPERIODTYPE where zguide.zisselected = 1"
                + " and ZPERIODTYPE.ZISACCOMMODATION != 1 order by ZPERIODTYPECONFITEM.ZPOSITION", null);
        c.moveToFirst();
        int period = c.getInt(0);
        c.close();
        return period;
    }

    /** The planning start screen (dates, then planning), as the app opens it. */
    static Activity myTrip() throws Exception {
        Activity home = home();
        StartDriver.idle(2000);
        AppNavigator.showIntroVideo(home, false);
        Activity myTrip = StartDriver.next(home);
        assertTrue(myTrip.getClass().getName(), myTrip instanceof MyTripActivity);
        StartDriver.idle(1000);
        return myTrip;
    }

    /** Dates kept, "add places myself": the trip screen of a trip with dates. */
    static Activity tripScreen() throws Exception {
        Activity myTrip = myTrip();
        myTrip.findViewById(R.id.manualyAddPlaceLL).performClick();
        Activity trip = StartDriver.next(myTrip);
        assertTrue(trip.getClass().getName(), trip instanceof TripActivity);
        return trip;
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
    public void aTripIsCreatedForDatesAndAPlaceAddedToADayShowsInIt() throws Exception {
        Activity shown = tripScreen();
        MtripDao dao = MtripDao.getInstance(shown);
        Trip trip = Trip.getMainTrip(dao);
        assertTrue(trip.hasDates());
        assertEquals(3, (int) trip.getDayCount());

        // As the guide's map adds a tapped place to the trip's current day.
        assertTrue(Visit.addVisitAtBestPosition(RED_CASTLE, 1, firstPeriod(dao), trip.dbId, shown, dao));
        AppNavigator.openTrip(shown, true);
        shown = StartDriver.next(shown);
        String text = listText(shown, "Red Castle (Assaraya al-Hamra)|");
        assertTrue(text, text.contains("Red Castle (Assaraya al-Hamra)|"));
    }

    @Test
    public void theGeniusPlansOpenPlacesOnTheTripDays() throws Exception {
        FragmentActivity myTrip = (FragmentActivity) myTrip();
        // The user picks Thursday to Saturday; most sights of the guide close on Fridays.
        Calendar thursday = Calendar.getInstance();
        thursday.add(Calendar.DATE, 1);
        while (thursday.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY) {
            thursday.add(Calendar.DATE, 1);
        }
        TowDateFragment dates = (TowDateFragment) myTrip.getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        dates.onDateChosen(thursday.getTimeInMillis(), true);
        dates.onDateChosen(thursday.getTimeInMillis() + 2 * 86400000L, false);
        myTrip.findViewById(R.id.geniusLL).performClick();
        Activity genius = StartDriver.next(myTrip);
        assertTrue(genius.getClass().getName(), genius instanceof TripGeniusActivity);
        StartDriver.idle(1000);

        genius.findViewById(R.id.launchBtn).performClick();
        until(genius, 30);
        assertTrue(genius.isFinishing());
        MtripDao dao = MtripDao.getInstance(genius);
        // Places were planned, and none that closes on Fridays on the Friday.
        assertTrue(count(dao, "1 = 1") > 0);
        assertEquals(0, count(dao, "zvisit.zdaynumber = 2 and zvisit.zpoi in (select ZPOI from ZOPERATIONHOURS"
                + " where ZSTATE = 'closed' and ZFRIDAY = 1 and ZMONDAY = 0)"));
    }

    @Test
    public void visitsAreSwitchedBetweenDaysAndReorderedFromWhereTheUserIs() throws Exception {
        Activity shown = tripScreen();
        MtripDao dao = MtripDao.getInstance(shown);
        int tripId = Trip.getMainTrip(dao).dbId;
        Visit.addVisitAtBestPosition(RED_CASTLE, 1, PlaceCategory.MORNING.id, tripId, shown, dao);
        Visit.addVisitAtBestPosition(SQUARE, 2, PlaceCategory.MORNING.id, tripId, shown, dao);
        Visit.addVisitAtBestPosition(ARCH, 2, PlaceCategory.MORNING.id, tripId, shown, dao);
        AppNavigator.openTripSwitch(shown);
        FragmentActivity edit = (FragmentActivity) StartDriver.next(shown);
        assertTrue(edit.getClass().getName(), edit instanceof TripActivitySwitchActivity);

        edit.findViewById(R.id.switchDayLL).performClick();
        StartDriver.idle(500);
        DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag(SwitchDayDialog.class.toString());
        dialog.getView().findViewById(R.id.nextDateBtn).performClick();
        dialog.getView().findViewById(R.id.switchDayBtn).performClick();
        StartDriver.idle(500);
        assertEquals("2/1/1;", visitsOf(dao, RED_CASTLE));
        assertEquals("1/1/1;", visitsOf(dao, SQUARE));

        // Reordered from a position by the Arch: each place stays on its day.
        Location here = new Location("gps");
        here.setLatitude(32.8986);
        here.setLongitude(13.1739);
        here.setTime(System.currentTimeMillis());
        LocationCache.getInstance().setLastLocation(here);
        edit.findViewById(R.id.orderReorderLL).performClick();
        StartDriver.idle(500);
        View order = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag(SwitchOrderDialog.class.toString())).getView();
        long t = SystemClock.uptimeMillis();
        order.findViewById(R.id.secondTB).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        order.findViewById(R.id.reOrderBtn).performClick();
        StartDriver.idle(3000);
        String day1 = visitsOf(dao, ARCH) + visitsOf(dao, SQUARE);
        assertTrue(day1, day1.matches("1/\\d/\\d;1/\\d/\\d;"));
        assertTrue(visitsOf(dao, RED_CASTLE), visitsOf(dao, RED_CASTLE).matches("2/\\d/1;"));
    }

    @Test
    public void theTripSettingsChangeAndTheResetEmptiesTheTrip() throws Exception {
        Activity shown = tripScreen();
        MtripDao dao = MtripDao.getInstance(shown);
        Visit.addVisitAtBestPosition(RED_CASTLE, 1, PlaceCategory.MORNING.id, Trip.getMainTrip(dao).dbId, shown, dao);
        AppNavigator.openTripSettings(shown);
        FragmentActivity settings = (FragmentActivity) StartDriver.next(shown);
        assertTrue(settings.getClass().getName(), settings instanceof TripSettingActivity);
        StartDriver.idle(1000);

        ((EditText) settings.findViewById(R.id.yourTripNameET)).setText("Tripoli weekend");
        settings.findViewById(R.id.saveBtn).performClick();
        StartDriver.idle(1000);
        Trip.clearCache();
        assertEquals("Tripoli weekend", Trip.getMainTrip(dao).name);

        settings.findViewById(R.id.resetTripBtn).performClick();
        StartDriver.idle(500);
        DialogFragment confirm = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(ResetTripDialogFragment.class.toString());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(2000);
        assertEquals("", visitsOf(dao, RED_CASTLE));
    }

    @Test
    public void theLoadScreenShowsNoItineraryWhenTheServerCannotBeAsked() throws Exception {
        ReplacementServer server = new ReplacementServer(0, new File("stubs/server-data")).start();
        System.setProperty("guide.server", server.getAddress());
        try {
            Activity home = home();
            AppNavigator.openLoadTrip(home);
            Activity load = StartDriver.next(home);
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
        StartDriver.idle(2000);
        MtripDao dao = MtripDao.getInstance(home);
        // What the suggested-itinerary import stores for a server itinerary (its fetch needs the hidden key).
        Trip suggested = new Trip();
        suggested.shareId = 3101;
        suggested.name = "Two days in Tripoli";
        suggested.template = true;
        suggested.active = true;
        Trip.save(suggested, true, false, dao);
        Visit.addPoiVisit(-1, RED_CASTLE, 1, firstPeriod(dao), 1, dao.findPkByShareId(3101, "ztrip"), null, dao);

        // A trip without visits: the planner offers the suggestions.
        AppNavigator.loadTripFromDao((FragmentActivity) home, dao);
        Activity list = StartDriver.next(home);
        assertTrue(list.getClass().getName(), list instanceof SuggestedItineraryActivity);
        StartDriver.idle(1000);
        ViewGroup rows = list.findViewById(R.id.recyclerViewList);
        assertTrue(texts(rows), texts(rows).contains("Two days in Tripoli|"));
        rows.getChildAt(0).performClick();
        Activity trip = StartDriver.next(list);
        assertTrue(trip.getClass().getName(), trip instanceof TripActivity);
        assertTrue(listText(trip, "Red Castle (Assaraya al-Hamra)|").contains("Red Castle (Assaraya al-Hamra)|"));
    }

    @Test
    public void aVisitsReviewIsSavedAndTheListHasNothingLeftToReview() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        // A voyage whose itinerary visits the Red Castle, as the voyage import stores it.
        dao.execSQL("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN, ZMAINTRIP, ZNAME) values (77, 1, 501, 'Libya')", new Object[0]);
        Trip.createForShareId(501, dao);
        Visit.addPoiVisit(-1, RED_CASTLE, 1, PlaceCategory.MORNING.id, 1, dao.findPkByShareId(501, "ztrip"), null, dao);

        // The evening review reminder opens the list of visited places to review.
        home.startActivity(new Intent(home, UserReviewListActivity.class));
        FragmentActivity reviews = (FragmentActivity) StartDriver.next(home);
        StartDriver.idle(1500);
        ViewGroup rows = reviews.findViewById(R.id.recyclerViewList);
        assertTrue(texts(rows), texts(rows).contains("Red Castle (Assaraya al-Hamra)|"));
        rows.getChildAt(0).performClick();
        StartDriver.idle(1000);
        Fragment list = reviews.getSupportFragmentManager().findFragmentById(R.id.userReviewFragment);
        View rate = ((DialogFragment) list.getChildFragmentManager().findFragmentByTag(RateReviewDialogFragment.class.toString())).getView();
        rate.findViewById(R.id.ratingStar4).performClick();
        ((EditText) rate.findViewById(R.id.reviewET)).setText("Great views over the harbour");
        rate.findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(1500);

        Cursor c = dao.rawQuery("select zrating, ztext, zvoyageid from zuserreview where zpoi = ?", new String[] {"" + RED_CASTLE});
        assertTrue(c.moveToFirst());
        assertEquals("4.0/Great views over the harbour/77", c.getFloat(0) + "/" + c.getString(1) + "/" + c.getInt(2));
        c.close();
        c = ReviewQueries.getUnreviewedPois(dao);
        assertEquals(0, c.getCount());
        c.close();
    }
}
