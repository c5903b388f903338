/*
 * Checks the planner's rules beneath its screens: the itinerary generator on a day when every
 * place is closed and with visits already on the days it is asked for, the day swap and day
 * planner on an empty trip, and the upload and fetch when the request cannot be sent. Each test
 * starts from TripJobsTest.home(), sets the main trip's dates through tripOn, calls the planner
 * classes directly and counts the main trip's visits with TripJobsTest.count.
 */
package com.velbevik.view.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velbevik.StartDriver;
import com.velbevik.api.ItinerarySync;
import com.velbevik.dao.MtripDao;
import com.velbevik.itinerary.DayPlanner;
import com.velbevik.itinerary.ItineraryGenerator;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSettings;
import com.velbevik.types.PlaceCategory;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The planner's rules and error paths under the trip jobs, on the bundled guide. */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {

    /** Local noon of the next day of the week given. */
    private static long next(int dayOfWeek) {
        // Starts from tomorrow, so asked for today's weekday it gives next week's; noon keeps
        // start + n × 86400000 ms on the n-th following date even across a daylight-saving change,
        // landing between 11:00 and 13:00.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        while (day.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            day.add(Calendar.DATE, 1);
        }
        day.set(Calendar.HOUR_OF_DAY, 12);
        return day.getTimeInMillis();
    }

    /**
     * Sets the dates on the main trip, saves it as main, then reads it back so the caller holds
     * the trip as stored, with its dbId.
     */
    private static Trip tripOn(MtripDao dao, long start, long end) {
        Trip trip = Trip.getMainTrip(dao);
        trip.setStartDate(start);
        trip.setEndDate(end);
        Trip.saveAsMain(trip, true, dao);
        return Trip.getMainTrip(dao);
    }


    @Test
    public void aDayWithNoOpenPlaceGetsNoVisitAndTheNextDayGetsThem() throws Exception {
        Activity home = TripJobsTest.home();
        MtripDao dao = MtripDao.getInstance(home);
        // Every place of the guide is closed on Fridays.
        dao.execSQL("insert into ZOPERATIONHOURS (ZPOI,ZRANGETYPE,ZSTATE,ZMONDAY,ZTUESDAY,ZWEDNESDAY,ZTHURSDAY,ZFRIDAY,ZSATURDAY,ZSUNDAY,"
                + "ZSTARTTIMEHOUR,ZSTARTTIMEMIN,ZENDTIMEHOUR,ZENDTIMEMIN) select ZIDMTRIP,'all_year','open',1,1,1,1,0,1,1,9,0,17,0 from ZPOI"
                + " where ZIDMTRIP not in (select ZPOI from ZOPERATIONHOURS)", new Object[0]);
        long friday = next(Calendar.FRIDAY);
        // Friday to Saturday, two days, with Friday as day 1.
        tripOn(dao, friday, friday + 86400000L);

        try {
            // The generator plans in its constructor, as the counts taken straight after show; the
            // last argument is 0 here and 1 in the next test.
            new ItineraryGenerator(home, dao, friday, friday + 86400000L, 0);
            assertEquals(0, TripJobsTest.count(dao, "zvisit.zdaynumber = 1"));
            assertTrue(TripJobsTest.count(dao, "zvisit.zdaynumber = 2") > 0);
        } finally {
            // Puts the guide's hours back, since the database handle is shared with later tests.
            dao.execSQL("delete from ZOPERATIONHOURS where ZIDMTRIP is null", new Object[0]);
        }
    }

    @Test
    public void theGeniusAddingToTheLastDaysKeepsTheirVisitAndPlansAroundIt() throws Exception {
        Activity home = TripJobsTest.home();
        MtripDao dao = MtripDao.getInstance(home);
        long monday = next(Calendar.MONDAY);
        // Monday to Wednesday, three days; the Red Castle goes on day 3, Wednesday, with no screen
        // passed.
        Trip trip = tripOn(dao, monday, monday + 2 * 86400000L);
        Visit.addVisitAtBestPosition(TripJobsTest.RED_CASTLE, 3, PlaceCategory.MORNING.id, trip.dbId, null, dao);
        // The genius asked for Tuesday and Wednesday, its overwrite switch off: the visits stay.
        AppSettings.setInt(home, "U_DO_REGENERATE", 0);
        try {
            // Only Tuesday and Wednesday, days 2 and 3, are asked for, so day 1 stays empty while
            // day 3 keeps the Red Castle.
            new ItineraryGenerator(home, dao, monday + 86400000L, monday + 2 * 86400000L, 1);
            assertEquals(1, TripJobsTest.count(dao, "zvisit.zpoi = " + TripJobsTest.RED_CASTLE + " and zvisit.zdaynumber = 3"));
            assertTrue(TripJobsTest.count(dao, "zvisit.zdaynumber = 2") > 0);
            assertEquals(0, TripJobsTest.count(dao, "zvisit.zdaynumber = 1"));
        } finally {
            AppSettings.setInt(home, "U_DO_REGENERATE", 1);
        }
    }

    @Test
    public void anEmptyTripHasNoDayToSwitchOrReorder() throws Exception {
        Activity home = TripJobsTest.home();
        MtripDao dao = MtripDao.getInstance(home);
        long monday = next(Calendar.MONDAY);
        Trip trip = tripOn(dao, monday, monday + 2 * 86400000L);

        // With no visits there is nothing to swap, and swapVisitDays reports false.
        assertFalse(Trip.swapVisitDays(1, 2, dao));
        // The planner does its work in its constructor, here from an org.mapsforge.a.a.a_2 made of
        // the coordinates the job tests use; on an empty trip it adds nothing.
        new DayPlanner(home, trip, dao, new org.mapsforge.a.a.a_2(32.8986, 13.1739));
        assertEquals(0, TripJobsTest.count(dao, "1 = 1"));

        // One visit: the planner keeps it on its own day.
        Visit.addVisitAtBestPosition(1001, 2, PlaceCategory.MORNING.id, trip.dbId, null, dao);
        // The main trip is read again so the planner gets the trip with its new visit, which must
        // stay on day 2.
        new DayPlanner(home, Trip.getMainTrip(dao), dao, new org.mapsforge.a.a.a_2(32.8986, 13.1739));
        assertEquals(1, TripJobsTest.count(dao, "zvisit.zdaynumber = 2"));
    }

    @Test
    public void aFailedUploadLeavesTheTripUnsharedAndNothingToLoad() throws Exception {
        // The server is stopped and guide.server cleared in finally, so no later test talks to it.
        ReplacementServer server = new ReplacementServer(0, new File("stubs/server-data")).start();
        System.setProperty("guide.server", server.getAddress());
        try {
            Activity home = TripJobsTest.home();
            MtripDao dao = MtripDao.getInstance(home);
            long monday = next(Calendar.MONDAY);
            Trip trip = tripOn(dao, monday, monday + 86400000L);
            Visit.addVisitAtBestPosition(1001, 1, PlaceCategory.MORNING.id, trip.dbId, null, dao);

            // The request dictionary's key is hidden in the build, so the request can't be sent.
            assertEquals(-1, new ItinerarySync(dao).uploadItinerary(home));
            Trip.clearCache();
            // No share id was given to the trip: shareId stays 0 or below.
            assertTrue(Trip.getMainTrip(dao).shareId <= 0);
            // Fetching gives null when nothing could be asked, not an empty result.
            assertNull(ItinerarySync.fetchItineraries(home, dao));
        } finally {
            server.stop();
            System.clearProperty("guide.server");
        }
    }
}
