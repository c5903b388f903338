/*
 * Static helpers read and write ZVISIT rows through a Database or MtripDao. Most of them first
 * resolve a trip id of 0 or less to the main trip's dbId, or to -1 when there is no main trip.
 * Additions go from addVisitAtEnd or addPoiVisit to addPoi, which reads the POI's three ids, and
 * then to insertVisit, which skips a visit already in the same slot before inserting. A successful
 * add flags the POI as used and touches the main trip. Removal, reordering and reading share SQL
 * fragments that match a visit to its POI by whichever id it carries. Public methods mostly catch
 * every Throwable, log it and return false, -1 or null.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned visit of a POI in a trip (a ZVISIT row): the day number (1-based), the period type
 * and the order inside the period. ZVISIT.ZPOI holds the POI's server id; POIs the user created
 * are linked by ZPOIIDSHARE or ZPOIIDLOCAL instead. The POI arguments of these helpers are ZPOI
 * primary keys unless said otherwise. A trip id of 0 or less stands for the main trip.
 */
public class Visit {
    /**
     * Z_PK of the ZVISIT row. loadAll fills these public fields straight from its cursor.
     */
    public int id;
    public int dayNumber;
    public int period;
    public int orderInPeriod;
    /**
     * Set by loadAll to a Poi built from the joined ZPOI row; the visit's ZLOCKED flag becomes
     * that Poi's isPinned.
     */
    public Poi poi;

    /**
     * Joins the selected guide's default language as LANGUAGEDEFAULT and chooses LANGUAGE.
     * LANGUAGE is the language flagged ZUSERLANGUAGE=1 when its code is one the guide's language
     * configuration offers, otherwise the guide's default. The fragment needs ZGUIDE already in
     * the query. queryDayVisits and visitPoiJoins then use LANGUAGE.ZCODE to pick translations and
     * descriptions.
     */
    private static final String LANGUAGE_JOINS = " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
            + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

    /** ZPOI joined to ZVISIT by the first id the visit carries. */
    private static final String POI_OF_VISIT = " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

    /** The visits of the POI with primary key ?, whichever of its ids they use. */
    private static final String VISIT_OF_POI = " ( (ZVISIT.ZPOI>0 AND ZVISIT.ZPOI=(select zidmtrip FROM zpoi WHERE z_pk=?)) "
            + " OR (ZVISIT.zpoiidshare>0 AND ZVISIT.zpoiidshare=(select zidshare FROM zpoi WHERE z_pk=?)) "
            + " OR (ifnull(ZVISIT.zpoiidlocal,'')!='' AND ZVISIT.zpoiidlocal=(select zidlocal FROM zpoi WHERE z_pk=?)) ) ";

    /**
     * Repeats the key three times for VISIT_OF_POI, then appends any further arguments, so the
     * fragment's placeholders must come before any others in the statement. Example: poiArgs(7,
     * "3") gives {"7","7","7","3"}.
     */
    private static String[] poiArgs(int poiPk, String... more) {
        String[] args = new String[3 + more.length];
        args[0] = args[1] = args[2] = String.valueOf(poiPk);
        System.arraycopy(more, 0, args, 3, more.length);
        return args;
    }

    /** The trip id itself, or the main trip's id for 0 or less. */
    private static int tripOrMain(int tripId, Database db) {
        if (tripId > 0) {
            return tripId;
        }
        Trip main = Trip.getMainTrip(db);
        // When there is no main trip the result is -1; insertVisit refuses it without writing, and
        // queries then filter on ZTRIP=-1.
        return main != null ? main.dbId : -1;
    }

    /**
     * Returns the first column of the first row. It returns the fallback when there is no row or
     * the value is SQL NULL, which is what max() over no rows gives. The cursor is closed in every
     * case, including when the query throws.
     */
    private static int readInt(Database db, String sql, String[] args, int fallback) {
        Cursor c = null;
        try {
            c = db.rawQuery(sql, args);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getInt(0);
            }
        } finally {
            AppUtils.closeCursor(c);
        }
        return fallback;
    }

    // ---- adding ----

    /**
     * Writes a visit row for the POI ids given (server id, share id, local id) unless the same POI
     * is already in that period of that day. True when a row exists afterwards.
     */
    private static boolean insertVisit(int poiMtripId, int poiShareId, String poiLocalId, int dayNumber, int periodType, int orderInPeriod, int tripId, Database db) {
        // Refuses a trip id that did not resolve to a trip, and a visit carrying no POI id at all.
        if (tripId <= 0 || (poiMtripId <= 0 && poiShareId <= 0 && (poiLocalId == null || poiLocalId.length() == 0))) {
            return false;
        }
        String poiCondition;
        String[] args;
        // The duplicate check keys on the strongest id given, in the same order POI_OF_VISIT uses:
        // server id, then share id, then local id.
        if (poiMtripId > 0) {
            poiCondition = "ZPOI=?";
            args = new String[]{String.valueOf(poiMtripId)};
        } else if (poiShareId > 0) {
            poiCondition = "ZPOIIDSHARE=?";
            args = new String[]{String.valueOf(poiShareId)};
        } else {
            poiCondition = "ZPOIIDLOCAL=?";
            args = new String[]{poiLocalId};
        }
        // Trip, day and period are concatenated as numbers and only the POI id is bound. An
        // existing visit of the POI in the same day and period counts as success, so repeating an
        // add leaves one row.
        if (readInt(db, "SELECT count(*) FROM ZVISIT WHERE ZTRIP=" + tripId + " AND ZDAYNUMBER=" + dayNumber
                + " AND ZPERIODTYPE=" + periodType + " AND " + poiCondition, args, 0) > 0) {
            return true;
        }
        // Unlike the duplicate check, every id that is set is stored, so the row can be matched to
        // the POI through any of them.
        ContentValues values = new ContentValues();
        if (poiMtripId > 0) {
            values.put("ZPOI", poiMtripId);
        }
        if (poiShareId > 0) {
            values.put("ZPOIIDSHARE", poiShareId);
        }
        if (poiLocalId != null && poiLocalId.length() > 0) {
            values.put("ZPOIIDLOCAL", poiLocalId);
        }
        values.put("ZDAYNUMBER", dayNumber);
        values.put("ZPERIODTYPE", periodType);
        values.put("ZORDERINPERIOD", orderInPeriod);
        values.put("ZTRIP", tripId);
        MtripDao.setTimestamps(false, values);
        // Success requires a positive row id from the insert.
        return db.insert("ZVISIT", values) > 0;
    }

    /** Adds the POI (primary key) as a visit at the given order and marks it used in the trip. */
    private static boolean addPoi(int poiPk, int dayNumber, int periodType, int tripId, int orderInPeriod, Database db) {
        Cursor c = null;
        int mtripId = 0;
        int shareId = 0;
        String localId = null;
        try {
            // Copies the POI's server, share and local ids from its ZPOI row. A missing row ends
            // with false and nothing written.
            c = db.rawQuery("SELECT ZIDMTRIP, ZIDSHARE, ZIDLOCAL FROM ZPOI WHERE Z_PK=" + poiPk, null);
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            mtripId = c.getInt(0);
            shareId = c.getInt(1);
            localId = c.getString(2);
        } finally {
            AppUtils.closeCursor(c);
        }
        boolean added = insertVisit(mtripId, shareId, localId, dayNumber, periodType, orderInPeriod, tripId, db);
        // Success also covers finding the visit already there. In both cases the POI is flagged
        // used and no longer manually deleted, and the main trip is touched.
        if (added) {
            ContentValues values = new ContentValues();
            values.put("ZUSEDINTRIP", 1);
            values.put("ZMANUALLYDELETEDFROMTRIP", 0);
            db.update("ZPOI", "z_pk=" + poiPk, values);
            Trip.touchMainTrip(db);
        }
        return added;
    }

    /** Appends the POI after the last visit of that period of that day. The tracker is not used. */
    public static boolean addVisitAtEnd(int poiPk, int dayNumber, int periodType, int tripId, com.velbevik.view.StringChecker tracker, MtripDao db) {
        try {
            int trip = tripOrMain(tripId, db);
            // The new order is one past the period's current maximum, so an empty period starts at
            // 1. Example: orders 1, 2 and 4 give 5.
            return addPoi(poiPk, dayNumber, periodType, trip, getMaxOrderInPeriod(dayNumber, periodType, trip, db) + 1, db);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Appends the POI to the main trip, unless the generation was cancelled. */
    public static boolean addVisitAtEnd(int poiPk, int dayNumber, int periodType, boolean cancelled, com.velbevik.view.StringChecker tracker, MtripDao db) {
        // A trip id of -1 selects the main trip through tripOrMain. A cancelled run returns false
        // without touching the database.
        return !cancelled && addVisitAtEnd(poiPk, dayNumber, periodType, -1, tracker, db);
    }

    /**
     * Adds the POI to the period of the day, after the visits already there. The activity is the
     * caller's and is not used.
     */
    public static boolean addVisitAtBestPosition(int poiPk, int dayNumber, int periodType, int tripId, Object activity, MtripDao db) {
        return addVisitAtEnd(poiPk, dayNumber, periodType, tripId, null, db);
    }

    /**
     * Adds a visit received from the server: by the POI's server id, else by the id of a POI the
     * user shared (user_poi_id).
     */
    public static boolean addPoiVisitSilently(int poiMtripId, int userPoiShareId, int dayNumber, int periodType, int orderInPeriod, int tripId, MtripDao db) {
        try {
            // When a server id is given the share id is dropped, so the visit is linked and
            // deduplicated by the server id alone. The local id is never set from here.
            return insertVisit(poiMtripId, poiMtripId > 0 ? 0 : userPoiShareId, null, dayNumber, periodType, orderInPeriod, tripOrMain(tripId, db), db);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /**
     * Adds a visit by POI primary key when it is positive, else by the POI's server id. The
     * tracker is not used.
     */
    public static boolean addPoiVisit(int poiPk, int poiMtripId, int dayNumber, int periodType, int orderInPeriod, int tripId, com.velbevik.view.StringChecker tracker, MtripDao db) {
        try {
            int trip = tripOrMain(tripId, db);
            // With a primary key the POI's own ids are read and its usage flags updated. With only
            // a server id the row is written directly and ZPOI is left untouched.
            if (poiPk > 0) {
                return addPoi(poiPk, dayNumber, periodType, trip, orderInPeriod, db);
            }
            return insertVisit(poiMtripId, 0, null, dayNumber, periodType, orderInPeriod, trip, db);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    // ---- removing ----

    /**
     * Removes the POI's visit from that period of that day; with allPeriods from every period of
     * the day. With updateUsage the POI's "used in trip" flag is recomputed, with
     * markDeleted it is also flagged as removed by the user. The tracker is not used.
     */
    public static boolean removeVisit(int poiPk, int dayNumber, int periodType, boolean updateUsage, boolean markDeleted, int tripId, boolean onePeriodOnly, Object tracker, MtripDao db) {
        try {
            int trip = tripOrMain(tripId, db);
            // The period filter is added only when onePeriodOnly is true; false removes the POI
            // from every period of that day. Trip and day are concatenated into the SQL, while the
            // POI key is bound three times for VISIT_OF_POI.
            String where = "ZTRIP=" + trip + " AND ZDAYNUMBER=" + dayNumber
                    + (onePeriodOnly ? " AND ZPERIODTYPE=" + periodType : "") + " AND " + VISIT_OF_POI;
            boolean removed = db.delete("ZVISIT", where, poiArgs(poiPk));
            // Usage is recomputed only after a row was actually deleted. When nothing matched,
            // neither the POI nor the main trip is touched.
            if (removed && updateUsage) {
                Poi.deleteFromTrip(true, poiPk, markDeleted, trip, db);
            }
            if (removed) {
                Trip.touchMainTrip(db);
            }
            return removed;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** removeVisit in the main trip, skipped when the generation was cancelled. */
    public static boolean removeVisit(int poiPk, int dayNumber, int periodType, boolean updateUsage, boolean markDeleted, boolean cancelled, boolean onePeriodOnly, Object tracker, MtripDao db) {
        // A trip id of -1 selects the main trip; cancellation returns false before any query.
        return !cancelled && removeVisit(poiPk, dayNumber, periodType, updateUsage, markDeleted, -1, onePeriodOnly, tracker, db);
    }

    /**
     * Deletes the POI's visits in the trip, or in every trip for a trip id of 0 or less. The POI
     * is looked up by primary key; when no row has that key the id is taken as the POI's server
     * id (the POI row may already be gone).
     */
    public static boolean deleteVisitsForPoi(int poiId, int tripId, Database db) {
        try {
            String id = String.valueOf(poiId);
            // Unlike the other helpers, a trip id of 0 or less is not resolved to the main trip;
            // it drops the trip filter. The five bound values are the id three times for
            // VISIT_OF_POI and twice for the fallback. Example: with no ZPOI row of key 42, visits
            // whose ZPOI is 42 are still removed; a POI that does have key 42 is matched only
            // through its own ids.
            String where = "(" + VISIT_OF_POI + " OR (NOT EXISTS (select 1 FROM zpoi WHERE z_pk=?) AND ZVISIT.ZPOI=?))"
                    + (tripId > 0 ? " AND ZTRIP=" + tripId : "");
            return db.delete("ZVISIT", where, new String[]{id, id, id, id, id});
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Deletes the accommodation visits of the trip. */
    public static boolean deleteAccommodationVisits(int tripId, MtripDao db) {
        try {
            // Accommodation visits are those whose period type has ZISACCOMMODATION=1. The main
            // trip is touched even when nothing was deleted.
            boolean deleted = db.delete("ZVISIT", "ZTRIP=" + tripOrMain(tripId, db)
                    + " AND ZPERIODTYPE IN (select zidmtrip FROM zperiodtype WHERE ZISACCOMMODATION=1)", null);
            Trip.touchMainTrip(db);
            return deleted;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Deletes the visits from the given day number on (the trip got shorter). */
    public static boolean deleteVisitsAfterDay(double firstRemovedDay, int tripId, MtripDao db) {
        try {
            // The day is rounded up: 3.2 deletes day 4 onwards and 3.0 deletes day 3 onwards.
            return db.delete("ZVISIT", "ZTRIP=" + tripOrMain(tripId, db) + " AND ZDAYNUMBER>=" + (int) Math.ceil(firstRemovedDay), null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Deletes the visits of the trip with that share id. */
    public static boolean deleteVisitsOfSharedTrip(int tripShareId, MtripDao db) {
        try {
            // The share id is bound, and every trip row carrying it loses its visits. The main
            // trip is not touched here.
            return db.delete("ZVISIT", "ZTRIP IN (select z_pk FROM ztrip WHERE zidshare=?)", new String[]{String.valueOf(tripShareId)});
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    // ---- order ----

    /** The highest order of the period of that day, 0 when it is empty. */
    public static int getMaxOrderInPeriod(int dayNumber, int periodType, int tripId, MtripDao db) {
        // The cast only selects the private Database overload.
        return getMaxOrderInPeriod(dayNumber, periodType, tripId, (Database) db);
    }

    private static int getMaxOrderInPeriod(int dayNumber, int periodType, int tripId, Database db) {
        // max() is NULL over an empty period, and readInt turns that into the fallback 0.
        return readInt(db, "SELECT max(ZORDERINPERIOD) FROM ZVISIT WHERE ZTRIP=" + tripOrMain(tripId, db)
                + " AND ZDAYNUMBER=" + dayNumber + " AND ZPERIODTYPE=" + periodType, null, 0);
    }

    /** Moves every visit of the period one place down, freeing the first place. */
    public static boolean renumberVisits(MtripDao db, int dayNumber, int periodType, int tripId) {
        // Every visit of the period moves up by one, with a null order counted as 0. Example:
        // orders 1, 2 and 3 become 2, 3 and 4, which frees position 1 for an insert.
        return db.execSql("UPDATE ZVISIT SET ZORDERINPERIOD=ifnull(ZORDERINPERIOD,0)+1 WHERE ZTRIP=" + tripOrMain(tripId, db)
                + " AND ZDAYNUMBER=" + dayNumber + " AND ZPERIODTYPE=" + periodType);
    }

    /** Sets the order of the POI's visit in the period of that day. */
    public static boolean updateVisitOrder(MtripDao db, int poiPk, int orderInPeriod, int dayNumber, int periodType, int tripId) {
        // The period type is passed twice to Trip.updateVisitOrder. The trip id is resolved first,
        // so 0 or less arrives as the main trip's id.
        return Trip.updateVisitOrder(db, poiPk, orderInPeriod, dayNumber, periodType, periodType, tripOrMain(tripId, db));
    }

    /** True when the POI is already in that period of that day. */
    public static boolean hasVisitForPoi(MtripDao db, int poiPk, int dayNumber, int periodType, int tripId) {
        try {
            // Counts matches through any of the POI's ids in that slot. An error is logged and
            // reported as not present.
            return readInt(db, "SELECT count(*) FROM ZVISIT WHERE ZTRIP=" + tripOrMain(tripId, db) + " AND ZDAYNUMBER=" + dayNumber
                    + " AND ZPERIODTYPE=" + periodType + " AND " + VISIT_OF_POI, poiArgs(poiPk), 0) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    // ---- reading ----

    /** Every visit of the main trip with its POI (id, server id, category, duration, position). */
    public static ArrayList<Visit> loadAll(MtripDao db) {
        ArrayList<Visit> visits = new ArrayList<>();
        Cursor c = null;
        try {
            // The WHERE filters on ZTRIP.ZISMAIN and ZPOI.Z_PK>0, so although both joins are LEFT,
            // visits of other trips and visits whose POI row is missing are dropped. Rows come by
            // day, then by order in period across all periods.
            c = db.rawQuery("SELECT ZVISIT.Z_PK, ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD,"
                    + " ZPOI.Z_PK, ZPOI.ZIDMTRIP, ZPOI.ZCATEGORY, ZPOI.ZDURATION, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZNAME, ZPOI.ZSUBJECT, ifnull(ZVISIT.ZLOCKED,0)"
                    + " FROM ZVISIT LEFT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP " + POI_OF_VISIT
                    + " WHERE ZTRIP.ZISMAIN=1 AND ZPOI.Z_PK>0 ORDER BY ZVISIT.ZDAYNUMBER, ZVISIT.ZORDERINPERIOD", null);
            while (c != null && c.moveToNext()) {
                Visit v = new Visit();
                v.id = c.getInt(0);
                v.dayNumber = c.getInt(1);
                v.period = c.getInt(2);
                v.orderInPeriod = c.getInt(3);
                // The Poi receives the POI's primary key and server id. The visit's lock flag,
                // with null read as 0, becomes its pinned state.
                Poi poi = new Poi(c.getInt(4), c.getInt(5));
                poi.categoryId = c.getInt(6);
                poi.duration = c.getDouble(7);
                poi.setLatitude(c.getDouble(8));
                poi.setLongitude(c.getDouble(9));
                poi.name = c.getString(10);
                poi.subjectId = c.getInt(11);
                poi.isPinned = c.getInt(12) == 1;
                v.poi = poi;
                visits.add(v);
            }
        } catch (Throwable e) {
            // A query or read error is only logged, and the visits gathered so far are returned;
            // the result is never null.
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return visits;
    }

    /** {reservation code, room type, comments} of the POI's first visit in the main trip, or null. */
    public static String[] getVisitNotes(MtripDao db, Poi poi) {
        Cursor c = null;
        try {
            // Nulls come back as empty strings. poi.poiId is bound as the ZPOI primary key, and
            // when the POI is planned several times the earliest day wins.
            c = db.rawQuery("SELECT ifnull(ZVISIT.ZRESERVATION_CODE,''), ifnull(ZVISIT.ZTYPE_OF_ROOM,''), ifnull(ZVISIT.ZCOMMENTS,'')"
                    + " FROM ZVISIT LEFT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP WHERE ZTRIP.ZISMAIN=1 AND " + VISIT_OF_POI
                    + " ORDER BY ZVISIT.ZDAYNUMBER LIMIT 1", poiArgs(poi.poiId));
            if (c != null && c.moveToFirst()) {
                return new String[]{c.getString(0), c.getString(1), c.getString(2)};
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        // Null covers both no visit and a failed query.
        return null;
    }

    /**
     * The runs of consecutive days on which the POI is in the main trip, as ranges of day numbers
     * (min and max; current starts at min).
     */
    public static List<NumberRange> loadVisitDayNotes(MtripDao db, Poi poi) {
        List<NumberRange> ranges = new ArrayList<>();
        Cursor c = null;
        try {
            // DISTINCT keeps a day planned in several periods from breaking a run. Example: days
            // 1, 2, 3, 5, 7 and 8 give the runs 1 to 3, 5 to 5 and 7 to 8.
            c = db.rawQuery("SELECT DISTINCT ZVISIT.ZDAYNUMBER FROM ZVISIT LEFT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP"
                    + " WHERE ZTRIP.ZISMAIN=1 AND " + VISIT_OF_POI + " ORDER BY ZVISIT.ZDAYNUMBER", poiArgs(poi.poiId));
            int start = -1;
            int last = -1;
            while (c != null && c.moveToNext()) {
                int day = c.getInt(0);
                if (start < 0) {
                    start = last = day;
                } else if (day == last + 1) {
                    last = day;
                } else {
                    // A gap closes the current run and starts a new one at this day.
                    ranges.add(new NumberRange(start, start, last));
                    start = last = day;
                }
            }
            // The run still open when the rows end is added here; no rows leave the list empty.
            if (start >= 0) {
                ranges.add(new NumberRange(start, start, last));
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return ranges;
    }

    /**
     * The dates (milliseconds) of the first and of the day after the last day of the range in the
     * main trip: the stay from arrival to departure.
     */
    public static long[] getDayDateRange(MtripDao db, NumberRange range) {
        Trip main = Trip.getMainTrip(db);
        // Null when there is no main trip or no range.
        if (main == null || range == null) {
            return null;
        }
        long dayMillis = 24L * 60L * 60L * 1000L;
        // Day n starts n-1 whole days after the trip start, and the end is the start of the day
        // after the range's last day. Example: a range of 2 to 4 gives start plus 1 day and start
        // plus 4 days.
        long start = main.getStartDate() + (range.getMin() - 1) * dayMillis;
        long end = main.getStartDate() + range.getMax() * dayMillis;
        return new long[]{start, end};
    }

    /**
     * The shared POI projection, plus visit columns under ZVISIT_ aliases and POI extras under
     * ZA_. The city-area name and the visited flag come from correlated subqueries, so each stays
     * a single value per row.
     */
    private static final String[] VISIT_POI_COLUMNS = PoiQueries.concatColumns(PoiQueries.poiVisitProjection,
            "ZVISIT.Z_PK as ZVISIT_Z_PK", "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
            "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE", "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZPOI.ZDURATION as ZA_ZDURATION", "ZPOI.ZIDSHARE as ZA_ZIDSHARE", "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE", "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
            "(select CITYAREA.ZNAME from ZCITY CITYAREA where CITYAREA.ZIDMTRIP=ZPOI.ZCITYAREA) as ZCITYAREA_ZNAME",
            "(SELECT max(ZPOIVISIT.ZVISITED) FROM ZPOIVISIT WHERE ZPOIVISIT.ZPOI=ZPOI.Z_PK) AS ZPOIVISIT_ZVISITED");

    /** Joins from ZVISIT to its trip, POI, subject, category and pictures in the user's language. */
    private static String visitPoiJoins() {
        // The selected guide is joined first because LANGUAGE_JOINS refers to ZGUIDE. The three
        // picture joins can each multiply rows, and queryVisitPois folds them back with GROUP BY
        // ZVISIT.Z_PK.
        return " LEFT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP " + POI_OF_VISIT
                + " left join zguide on zguide.zisselected=1 " + LANGUAGE_JOINS
                + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                + SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
                + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
    }

    private static Cursor queryVisitPois(Database db, String where, String order) {
        // The where text must not carry its own GROUP BY or ORDER BY, because the POI filter and
        // the grouping are appended to it. No arguments are bound, so callers concatenate their
        // values.
        return db.queryJoined("ZVISIT", visitPoiJoins(), VISIT_POI_COLUMNS, where + " AND ZPOI.Z_PK>0 GROUP BY ZVISIT.Z_PK", null, order);
    }

    /**
     * The POIs of one day of a trip (-1: the main trip), in period and order. PoiQuery hands on its
     * callers' arguments in this order: the day number (BaseTripMapActivity: the trip's current
     * day), a day offset (0) and the trip id (the trip's dbId, -1 for the main trip).
     */
    public static Cursor queryTripVisitsByDay(int dayNumber, int dayOffset, int tripId, MtripDao db) {
        try {
            // The offset is simply added, and BETWEEN with equal bounds selects that single day.
            // Example: day 3, offset 0 and trip -1 read the main trip's day 3.
            int day = dayNumber + dayOffset;
            return queryVisitPois(db, "ZVISIT.ZTRIP=" + tripOrMain(tripId, db) + " AND ZVISIT.ZDAYNUMBER BETWEEN " + day + " AND " + day,
                    "ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /** The POIs planned in the period of the main trip's current day. */
    public static Cursor queryVisitsByPeriod(int dayNumber, int periodType, MtripDao db) {
        try {
            // Unlike the variants that take a trip id, this one always reads the main trip.
            return queryVisitPois(db, "ZTRIP.ZISMAIN=1 AND ZVISIT.ZDAYNUMBER=" + dayNumber + " AND ZVISIT.ZPERIODTYPE=" + periodType,
                    "ZVISIT.ZORDERINPERIOD");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * The visits of the main trip's day, in the morning and afternoon period types given, in
     * order (DayPlanner reoptimises them day by day).
     */
    public static Cursor queryVisitsInDayRange(int fromDay, int morningType, int afternoonType, MtripDao db) {
        try {
            // A lighter join than queryVisitPois: only trip, POI and category, with
            // PoiQueries.visitColumnsAlt and no grouping. Only the single day fromDay is read,
            // limited to the two period types given.
            return db.queryJoined("ZVISIT", " LEFT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP " + POI_OF_VISIT
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ", PoiQueries.visitColumnsAlt,
                    "ZTRIP.ZISMAIN=1 AND ZVISIT.ZDAYNUMBER=" + fromDay + " AND ZVISIT.ZPERIODTYPE IN (" + morningType + "," + afternoonType + ") AND ZPOI.Z_PK>0",
                    null, "ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /** Every visit of the main trip with the POI's ids, for sending the itinerary. */
    public static Cursor queryVisitCategories(MtripDao db) {
        try {
            // Same joins and columns as queryVisitsInDayRange, but over the whole main trip.
            return db.queryJoined("ZVISIT", " LEFT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP " + POI_OF_VISIT
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ", PoiQueries.visitColumnsAlt,
                    "ZTRIP.ZISMAIN=1", null, "ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * The POIs of the main trip for the map, leaving out the POIs whose server ids are in the
     * comma list (blank: none left out).
     */
    public static Cursor queryVisitsExcludingPois(String excludedPoiIds, MtripDao db) {
        try {
            // The list is concatenated into the SQL as it is, so it must hold only numbers and
            // commas. A null or blank list adds no filter.
            String exclude = excludedPoiIds == null || excludedPoiIds.trim().length() == 0 ? ""
                    : " AND ZPOI.ZIDMTRIP NOT IN (" + excludedPoiIds + ")";
            return queryVisitPois(db, "ZTRIP.ZISMAIN=1" + exclude, "ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * The period types of the guide for the day of the trip, in order, each with its visits in
     * order (one row a visit, columns the trip list reads: ZVISIT_*, ZA_* of the place, category,
     * subject, city area, description) or, for a period with no visit, one row with _id 0.
     */
    public static Cursor queryDayVisits(int dayNumber, int tripId, MtripDao db) {
        try {
            // The trip is resolved before the SQL is built because its id is concatenated into the
            // ZVISIT join condition, not bound.
            int trip = tripOrMain(tripId, db);
            // The selected guide's period configuration drives the rows. Every configured period
            // type appears, and the LEFT JOIN on ZVISIT adds that period's visits for this trip
            // and day, so an empty period still yields one row with _id 0. A period name prefers
            // the translation in the chosen language, then the base name, then an empty string.
            // Grouping by period and visit id keeps one row per visit, ordered by configured
            // period position and then by order in period.
            return db.rawQuery("SELECT ZPERIODTYPE.ZIDMTRIP AS ZPERIODTYPE_ZIDMTRIP,"
                    + " coalesce(PERIODTYPETRANSLATION.ZNAME, ZPERIODTYPE.ZNAME, '') AS ZPERIODTYPE_ZNAME,"
                    + " ifnull(ZPERIODTYPE.ZISACCOMMODATION,0) AS ZPERIODTYPE_ZISACCOMMODATION, ifnull(ZVISIT.Z_PK,0) AS _id,"
                    + " ZVISIT.ZDAYNUMBER AS ZVISIT_ZDAYNUMBER, ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD, ZVISIT.ZVISIT_DURATION AS ZVISIT_ZVISIT_DURATION,"
                    + " ZVISIT.ZSTART_TIME AS ZVISIT_ZSTART_TIME, ZVISIT.ZCOMMENTS AS ZVISIT_ZCOMMENTS, ZVISIT.ZRESERVATION_CODE AS ZVISIT_ZRESERVATION_CODE,"
                    + " ZVISIT.ZTYPE_OF_ROOM AS ZVISIT_ZTYPE_OF_ROOM, NULL AS ZVISIT_ZTAGS, ifnull(ZVISIT.ZISOPTIONEL,0) AS ZVISIT_ZISOPTIONEL,"
                    + " ZVISIT.ZBOOKING_URL AS ZVISIT_ZBOOKING_URL, ZPOI.ZNAME AS ZA_ZNAME, ZPOI.ZRATING AS ZA_ZRATING, ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP,"
                    + " ZPOI.ZIDSHARE AS ZA_ZIDSHARE, ZPOI.ZLATITUDE AS ZA_ZLATITUDE, ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE, ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY,"
                    + " ifnull(ZPOI.ZREVIEWABLE,0) AS ZA_REVIEWABLE, (SELECT P.ZIMAGEFILENAME || '###' || P.ZIDMTRIP FROM ZPICTURE P WHERE P.ZIDMTRIP=ZPOI.ZPICTURE LIMIT 1) AS ZA_ZPICTURE,"
                    + " ZCATEGORY.ZNAME AS ZCATEGORY_ZNAME, ZCATEGORY.ZSYMBOL AS ZCATEGORY_ZSYMBOL, CITYAREA.ZNAME AS ZCITYAREA_ZNAME,"
                    + " ZPOI.ZSUBJECT AS ZIDMTRIP, zsubject.ZSYMBOL AS ZSYMBOL, zsubject.ZTYPE AS ZTYPE,"
                    + " (SELECT max(ZPOIVISIT.ZVISITED) FROM ZPOIVISIT WHERE ZPOIVISIT.ZPOI=ZPOI.Z_PK) AS ZPOIVISIT_ZVISITED,"
                    + " (SELECT ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION WHERE ZPOI.ZIDMTRIP>0 AND ZDESCRIPTION.ZPOI=ZPOI.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE LIMIT 1) AS ZDESCRIPTION_POI_ZTEXTHTML,"
                    + " NULL AS ZDESCRIPTION_POISHARE_ZTEXTHTML, NULL AS ZGUIDE_TRAVEL_TYPE, NULL AS ZPICTURE_CURSOR, NULL AS ZPOI_RELATED_CURSOR"
                    + " FROM zguide LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF"
                    + " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.ZIDMTRIP=ZPERIODTYPECONFITEM.ZPERIODTYPE " + LANGUAGE_JOINS
                    + " left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE"
                    + " LEFT JOIN ZVISIT ON ZVISIT.ZTRIP=" + trip + " AND ZVISIT.ZDAYNUMBER=" + dayNumber + " AND ZVISIT.ZPERIODTYPE=ZPERIODTYPE.ZIDMTRIP" + POI_OF_VISIT
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY LEFT JOIN zsubject ON zsubject.ZIDMTRIP=ZPOI.ZSUBJECT"
                    + " LEFT JOIN ZCITY CITYAREA ON CITYAREA.ZIDMTRIP=ZPOI.ZCITYAREA"
                    + " WHERE zguide.zisselected=1 AND ZPERIODTYPE.ZIDMTRIP>0 GROUP BY ZPERIODTYPE.ZIDMTRIP, ZVISIT.Z_PK"
                    + " ORDER BY ZPERIODTYPECONFITEM.ZPOSITION, ZVISIT.ZORDERINPERIOD", null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    // ---- import ----

    /**
     * Stores the itinerary of a voyage destination as the trip shared under the destination id:
     * the trip gets the stay's dates and its visits are replaced by the visits given (or, when
     * none are given, by those of the voyage's "main_trip"). Day numbers of the server count from
     * the voyage's first day; visits outside the stay are left out. The callback, user POIs and
     * timestamp are the caller's and not needed here.
     */
    public static boolean importTripFromJson(int destinationId, SyncCallback callback, MtripDao db, JSONObject voyageJson, long startDate, long endDate,
                                             JSONArray userPois, JSONArray visits, long timestamp, int voyageOffset, int firstDay, int dayCount) {
        try {
            // The destination id is used as the trip's share id, both to find the trip and to
            // create it.
            Trip trip = Trip.loadByShareId(destinationId, db);
            if (trip == null) {
                trip = Trip.createForShareId(destinationId, db);
            }
            if (trip == null) {
                return false;
            }
            // A date of 0 or less keeps the trip's existing date.
            if (startDate > 0) {
                trip.setStartDate(startDate);
            }
            if (endDate > 0) {
                trip.setEndDate(endDate);
            }
            // From here on the saved trip is used, since its dbId keys the visits. A failed save,
            // or one giving no positive dbId, stops before any visit is deleted.
            trip = Trip.save(trip, true, true, db);
            if (trip == null || trip.dbId <= 0) {
                return false;
            }
            // Explicit visits win. Only a null array falls back to main_trip.visits, while an
            // empty array clears the trip and adds nothing.
            JSONArray items = visits;
            if (items == null && voyageJson != null && voyageJson.optJSONObject("main_trip") != null) {
                items = voyageJson.optJSONObject("main_trip").optJSONArray("visits");
            }
            // Every existing visit of the trip is deleted first, so a re-import replaces the plan
            // instead of merging into it. With nothing to add, the trip is left empty and true is
            // returned.
            db.delete("ZVISIT", "ZTRIP=" + trip.dbId, null);
            if (items == null) {
                return true;
            }
            boolean ok = true;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // Subtracting firstDay - 1 (never below 0) and adding the offset maps server days
                // onto the stay. Example: day_number 5 with firstDay 4 and offset 0 gives day 2;
                // day_number 3 gives 0 and is skipped.
                int day = item.optInt("day_number") - Math.max(0, firstDay - 1) + voyageOffset;
                // Days below 1 are always dropped. Days past dayCount are dropped only when
                // dayCount is positive; 0 or less sets no upper bound.
                if (day < 1 || (dayCount > 0 && day > dayCount)) {
                    continue;
                }
                // A visit already in the same slot counts as success. A failed insert turns the
                // result false, but the loop goes on with the remaining visits.
                ok &= insertVisit(item.optInt("poi_id"), item.optInt("user_poi_id"), null, day, item.optInt("period_type_id"),
                        item.optInt("order_in_period"), trip.dbId, db);
            }
            return ok;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    // ---- moving ----

    /**
     * The ZVISIT row of the POI (primary key poiPk) in that period of that day of the trip, -1
     * when it is not planned there.
     */
    public static int findVisitId(MtripDao db, int poiPk, int dayNumber, int periodType, int tripId) {
        try {
            // Every value is bound here: trip, day and period first, then the key three times for
            // VISIT_OF_POI. With several matches, the lowest order wins.
            return readInt(db, "SELECT ZVISIT.Z_PK FROM ZVISIT WHERE ZVISIT.ZTRIP=? AND ZVISIT.ZDAYNUMBER=? AND ZVISIT.ZPERIODTYPE=? AND "
                    + VISIT_OF_POI + " ORDER BY ZVISIT.ZORDERINPERIOD LIMIT 1",
                    new String[]{String.valueOf(tripOrMain(tripId, db)), String.valueOf(dayNumber), String.valueOf(periodType),
                            String.valueOf(poiPk), String.valueOf(poiPk), String.valueOf(poiPk)}, -1);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return -1;
        }
    }

    /** Moves the visit row to the end of its period on another day (1-based) of its trip. */
    public static boolean moveVisitToDay(int visitId, int dayNumber, MtripDao db) {
        // A negative visit id or a day below 1 is refused before any query.
        if (visitId < 0 || dayNumber < 1) {
            return false;
        }
        ContentValues values = new ContentValues();
        try {
            // The visit only supplies trip and period; the maximum is taken over that trip and
            // period on the target day. Example: a target day holding orders 1 and 3 gives order
            // 4. An empty day gives 1, because max over no rows is NULL and readInt returns 0.
            int last = readInt(db, "SELECT max(ifnull(OTHER.ZORDERINPERIOD,0)) FROM ZVISIT OTHER, ZVISIT VISIT WHERE VISIT.Z_PK=?"
                    + " AND OTHER.ZTRIP=VISIT.ZTRIP AND OTHER.ZPERIODTYPE=VISIT.ZPERIODTYPE AND OTHER.ZDAYNUMBER=?",
                    new String[]{String.valueOf(visitId), String.valueOf(dayNumber)}, 0);
            values.put("ZDAYNUMBER", dayNumber);
            values.put("ZORDERINPERIOD", last + 1);
            // True only when the update changed a row, so an unknown visit id gives false.
            return db.update("ZVISIT", "Z_PK=?", values, new String[]{String.valueOf(visitId)}) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            values.clear();
        }
    }
}
