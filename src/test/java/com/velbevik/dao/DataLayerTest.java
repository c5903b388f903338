/*
 * Checks query rules of the data layer against the real database the app builds during a full
 * start. Before each test a launch runs up to the ad screen, which clears the app's static state.
 * By the time that screen shows, the bundled guide is in place, and the dao is taken from the same
 * application. The helpers read a cursor into a list or into one int and always close it. The
 * numeric ids used throughout are rows of that bundled guide.
 */
package com.velbevik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velbevik.StartDriver;
import com.velbevik.dao.entity.PeriodType;
import com.velbevik.model.Category;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.GuideAdsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.a.a.a_2;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The query rules of the data layer, through the main database with the bundled Libya guide installed by the start. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private MtripDao dao;

    @Before
    public void installTheBundledGuide() throws Exception {
        // until gives up after five started activities without failing, so a launch that stops
        // elsewhere surfaces as query failures rather than here.
        StartDriver.until(StartDriver.launch(), GuideAdsActivity.class);
        dao = MtripDao.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Closes the cursor even when a read fails. getColumnIndexOrThrow fails fast on a misspelled
     * column.
     */
    private List<Integer> ints(Cursor c, String column) {
        List<Integer> out = new ArrayList<>();
        assertNotNull(c);
        try {
            while (c.moveToNext()) {
                out.add(c.getInt(c.getColumnIndexOrThrow(column)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    private int intOf(String sql, String... args) {
        Cursor c = dao.rawQuery(sql, args);
        try {
            // Reads the first column of the first row. Integer.MIN_VALUE marks an empty result, so
            // it can't be confused with a real count or flag.
            return c.moveToFirst() ? c.getInt(0) : Integer.MIN_VALUE;
        } finally {
            c.close();
        }
    }

    private static Date day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, so the date is that day at exactly 10:00 in the default time
        // zone. The month is Calendar's zero-based constant.
        c.clear();
        c.set(year, month, dayOfMonth, 10, 0);
        return c.getTime();
    }

    @Test
    public void nearbyPoisOfASubjectComeNearestFirstWithoutTheExcludedOneOrFarOnes() {
        a_2 redCastle = new a_2(32.8963, 13.18);
        // The assertions below treat 1 as the subject, found in ZIDMTRIP on every row, and 1001 as
        // the POI to leave out.
        Cursor c = Poi.queryNearbyPois(dao, 1, redCastle, 1001);
        assertNotNull(c);
        List<Integer> ids = new ArrayList<>();
        double last = -1;
        try {
            while (c.moveToNext()) {
                ids.add(c.getInt(c.getColumnIndexOrThrow("_id")));
                assertEquals(1, c.getInt(c.getColumnIndexOrThrow("ZIDMTRIP")));
                // Distances are recomputed from each row's own coordinates. The >= check allows
                // ties, and last starts at -1, so the first row always passes.
                double d = MapUtils.distanceMeters(32.8963, 13.18,
                        c.getDouble(c.getColumnIndexOrThrow("ZA_ZLATITUDE")), c.getDouble(c.getColumnIndexOrThrow("ZA_ZLONGITUDE")));
                assertTrue("not ordered by distance at " + ids, d >= last);
                last = d;
            }
        } finally {
            c.close();
        }
        // The Martyrs' Square (about 100 m) is nearest; the excluded POI, Leptis Magna (120 km) and
        // the restaurant of another subject are not listed.
        assertEquals(Integer.valueOf(1003), ids.get(0));
        assertFalse(ids.contains(1001));
        assertFalse(ids.contains(2001));
        assertFalse(ids.contains(1010));
        // At least four rows remain after the exclusions.
        assertTrue(ids.toString(), ids.size() >= 4);
    }

    @Test
    public void subjectListsSkipAdvertisingAndFilterAndCategoriesFollowSubjectAndMainCity() {
        // Three argument forms: 0, a list of ids "1,3", and the word "accommodation". Each yields
        // subjects in ascending id order.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6),
                ints(CityAreaModel.querySubjects(dao, 0), "ZIDMTRIP"));
        assertEquals(Arrays.asList(1, 3), ints(CityAreaModel.querySubjects(dao, "1,3"), "ZIDMTRIP"));
        assertEquals(Arrays.asList(4), ints(CityAreaModel.querySubjects(dao, "accommodation"), "ZIDMTRIP"));

        // The guide filters by city: only categories with a POI in the main city (Tripoli) are
        // listed, so the archaeological sites (outside it) and the empty old towns are left out.
        assertEquals(Arrays.asList(102, 103, 104), ints(Category.queryCategoriesForSubject(dao, 1), "ZCATEGORY_ZIDMTRIP"));
    }

    @Test
    public void theSubjectListAndTripPeriodCursorsHoldTheColumnsTheirRowsReadByName() {
        // A subject list row shows the place's city area (BaseBrowserListFragment, ZCITYAREA_ZNAME).
        Cursor places = Poi.querySubjectPois(1, "name", null, null, false, dao);
        try {
            List<String> areas = new ArrayList<>();
            while (places.moveToNext()) {
                if (places.getInt(places.getColumnIndexOrThrow("_id")) == 1001) {
                    areas.add(places.getString(places.getColumnIndexOrThrow("ZCITYAREA_ZNAME")));
                }
            }
            // The expected area is read straight from zcity through the POI's zcityarea, so the
            // check holds whatever name the guide bundles.
            Cursor area = dao.rawQuery("select zname from zcity where zidmtrip = (select zcityarea from zpoi where z_pk = 1001)", null);
            assertTrue(area.moveToFirst());
            assertEquals(Arrays.asList(area.getString(0)), areas);
            area.close();
        } finally {
            places.close();
        }
        // A trip period's visit rows carry the visited flag (TripActivitySwitchFragment, ZPOIVISIT_ZVISITED).
        Cursor visits = Visit.queryVisitsByPeriod(1, 1, dao);
        try {
            // Only the column's presence is checked, not any row.
            assertTrue(visits.getColumnIndex("ZPOIVISIT_ZVISITED") >= 0);
        } finally {
            visits.close();
        }
    }

    @Test
    public void openingHoursOpenOnWeekdaysAndClosedOnFridayUnlessOpenEveryDay() {
        // A Monday and the Friday of the same week.
        Date monday = day(2026, Calendar.DECEMBER, 14);
        Date friday = day(2026, Calendar.DECEMBER, 18);
        assertTrue(new Poi(1001, 1001).isOpenOn(monday, dao));
        assertFalse(new Poi(1001, 1001).isOpenOn(friday, dao));
        // The restaurant's single rule covers all seven days.
        assertTrue(new Poi(1010, 1010).isOpenOn(friday, dao));
    }

    @Test
    public void favouritesAreKeptByServerIdAndByShareIdAndBadIdsAreRefused() {
        assertFalse(Poi.hasFavoritePois(dao));
        // Addressed by server id, as the query below reads the flag by zidmtrip.
        assertTrue(Poi.markPoiFavorite(dao, 1002));
        assertTrue(Poi.hasFavoritePois(dao));
        assertEquals(1, intOf("select zfavorite from zpoi where zidmtrip = ?", "1002"));
        // 0 and an id not in the guide are both refused with false.
        assertFalse(Poi.markPoiFavorite(dao, 0));
        assertFalse(Poi.markPoiFavorite(dao, 999999));

        // Gives POI 1003 share id 77, so setFavorite can find it by that id alone.
        dao.execSQL("update zpoi set zidshare = ? where zidmtrip = ?", new Object[] {77, 1003});
        assertTrue(Poi.setFavorite(dao, 77));
        assertEquals(1, intOf("select zfavorite from zpoi where zidmtrip = ?", "1003"));
        assertFalse(Poi.setFavorite(dao, -1));
    }

    @Test
    public void aSavedMainTripKeepsItsVisitsInDayAndPeriodOrder() {
        Trip trip = new Trip();
        trip.name = "Tripoli weekend";
        trip.main = true;
        trip.active = true;
        // Reloaded right after saving to learn the database id the visits need.
        Trip.saveAsMain(trip, true, dao);
        Trip loaded = Trip.loadMainTrip(dao, true, false, true);
        assertNotNull(loaded);
        assertEquals("Tripoli weekend", loaded.name);
        assertTrue(loaded.dbId > 0);

        // Added out of order, day 2 first. The second argument is the day, as the order key below
        // shows.
        assertTrue(Visit.addVisitAtEnd(1002, 2, 1, loaded.dbId, null, dao));
        assertTrue(Visit.addVisitAtEnd(1001, 1, 1, loaded.dbId, null, dao));
        assertTrue(Visit.addVisitAtEnd(1004, 1, 1, loaded.dbId, null, dao));
        assertTrue(Visit.hasVisitForPoi(dao, 1004, 1, 1, loaded.dbId));
        assertFalse(Visit.hasVisitForPoi(dao, 1004, 2, 1, loaded.dbId));

        List<Integer> order = new ArrayList<>();
        for (Visit v : Visit.loadAll(dao)) {
            // Key poiId * 10 + day: POI 1001 on day 1 gives 10011. The expected list means day 1
            // (1001, then 1004, in the order added) comes before day 2 (1002).
            order.add(v.poi.poiId * 10 + v.dayNumber);
        }
        assertEquals(Arrays.asList(10011, 10041, 10022), order);

        assertTrue(Visit.removeVisit(1001, 1, 1, true, false, loaded.dbId, true, null, dao));
        // Removing 1001 from day 1 leaves two of the three visits.
        assertEquals(2, Visit.loadAll(dao).size());
    }

    @Test
    public void aPeriodTypeJsonImportedThroughTheSessionReplacesItsConfItems() throws Exception {
        DataSession session = DataStore.getSession(RuntimeEnvironment.getApplication());
        // One conf, id 1, with two types: type 6 carries one conf item, 60, and type 2 carries
        // none.
        String json = "{\"id\":1,\"PeriodType\":[{\"id\":6,\"is_accommodation\":0,\"name\":\"Night\","
                + "\"PeriodTypeConfItem\":{\"id\":60,\"max_items\":1,\"period_type_conf_id\":1,\"position\":6}},"
                + "{\"id\":2,\"is_accommodation\":0,\"name\":\"Noon\"}]}";
        PeriodType.replaceFromJson(json, session);
        // Committed before the checks, which read through the dao.
        session.commit();

        Cursor c = dao.rawQuery("select zname, zisaccommodation from zperiodtype where zidmtrip = ?", new String[] {"6"});
        try {
            assertTrue(c.moveToFirst());
            assertEquals("Night", c.getString(0));
            assertEquals(0, c.getInt(1));
        } finally {
            c.close();
        }
        // The existing type is replaced by its server id; the conf's old items are gone, the new one links type 6.
        assertEquals(1, intOf("select count(*) from zperiodtype where zidmtrip = 2"));
        Cursor n = dao.rawQuery("select zname from zperiodtype where zidmtrip = 2", null);
        try {
            assertTrue(n.moveToFirst());
            assertEquals("Noon", n.getString(0));
        } finally {
            n.close();
        }
        assertEquals(1, intOf("select count(*) from zperiodtypeconfitem where zperiodtypeconf = 1"));
        assertEquals(6, intOf("select zperiodtype from zperiodtypeconfitem where zperiodtypeconf = 1"));
        // Item 60 was sent with max_items 1; the test expects its close-after-selection flag
        // stored as 1.
        assertEquals(1, intOf("select zcloseaddafterselection from zperiodtypeconfitem where zidmtrip = 60"));
    }
}
