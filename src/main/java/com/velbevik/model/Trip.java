/*
 * Reads and writes trip rows in the ZTRIP table and their ZVISIT rows, and keeps a per-process
 * cache of the main trip and the template trip. Each static method opens its own query or update
 * on the passed Database, logs any Throwable and returns a fallback value instead of throwing.
 * Rows load into Trip objects only through fillFromCursor, and objects are written back only
 * through save as one INSERT OR REPLACE. Methods that change which row is main call clearCache, so
 * the next getMainTrip or getActiveTrip reloads from the database. Smaller column updates patch
 * the cached mainTrip in place instead. Instances also turn their stored start and end dates into
 * a day count and a calendar date for the current day.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import java.util.Calendar;
import java.util.Date;

/**
 * A freshly constructed Trip has dbId, shareId, userId and guideId at -1 and no dates, so save
 * inserts it as a new row unless dbId is set to a positive key first.
 */
public class Trip {

    /**
     * Only setTemplateShareId sets this to true, and clearCache and clearTemplateShareId set it
     * back to false; while it is true, getActiveTrip serves templateTrip instead of the main trip.
     */
    private static boolean templateLoaded;
    /**
     * Holds the main trip built by getMainTrip or saveAsMain; it is shared by every caller in the
     * process and is patched in place by the single-column update methods.
     */
    private static Trip mainTrip;
    /**
     * Holds the template trip loaded from the share id stored under the TRIP_TEMPLATE_ID_SHARE
     * setting; it is null until getActiveTrip or setTemplateShareId loads it.
     */
    private static Trip templateTrip;
    public int dbId = -1;
    public int shareId = -1;
    public int userId = -1;
    public String name = "";
    public String webPage = "";
    public String tag;
    public boolean shouldShare = true;
    public boolean shouldPublish = true;
    public boolean shareIncludePictures = true;
    public boolean shareIncludeNotes = true;
    public boolean main = false;
    public boolean active = false;
    public boolean template;
    public boolean hasVisit = false;
    public boolean hasVisitOnly = false;
    public long duration;
    public int guideId = -1;
    public String localId = CommonUtils.randomUuid();
    public int currentDayNumber = 1;
    public int currentPeriod = 1;
    /** The number of days of a trip without dates (a destination's own trip); 0 or less when unknown. */
    public int dayCount = -1;
    public long sharedAt;
    public long shareDate;
    public long createdAt = System.currentTimeMillis();
    public long updatedAt;
    private long endDate = 0L;
    private long startDate = 0L;
    /**
     * startDay and endDay cache the GMT form of the dates, with -1 meaning not yet computed; the
     * date setters reset them so the getters recompute them.
     */
    private long startDay = -1L;
    private long endDay = -1L;

    /**
     * Walks from the main trip's current period to its period type and that type's linked
     * subjects, and returns the zidmtrip of the first active subject found, or -1 when there is
     * none or the query fails.
     */
    public static int findActiveSubjectId(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT zsubject.zidmtrip FROM ztrip LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ztrip.ZCURRENTPERIOD LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.zperiodtype=zperiodtype.zidmtrip LEFT JOIN zsubject ON zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject WHERE ztrip.zismain=1 " + " and zsubject.zisactive=1 ", (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return -1;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return -1;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * Clears ZUSEDINTRIP and ZMANUALLYDELETEDFROMTRIP on the POIs of the first city of the
     * selected guide, deletes every visit of the main non-template trip, and then stamps the main
     * trip's update time.
     */
    public static boolean resetVisitUsage(Database db) {
        ContentValues values = new ContentValues();
        boolean result = false;
        try {
            values.put("ZUSEDINTRIP", 0);
            values.put("ZMANUALLYDELETEDFROMTRIP", 0);
            // The nested SELECT with LIMIT 1 limits the reset to POIs of one city, the first one
            // the join on the 'city' region type yields for the selected guide.
            result = db.update("ZPOI", " (ZUSEDINTRIP=1 OR (ZPOI.zmanuallydeletedfromtrip=1 OR ZPOI.zmanuallydeletedfromtrip is Null))  AND  zpoi.zcity IN ( SELECT city.zidmtrip FROM zguide  LEFT JOIN zregiontype ON zregiontype.zsku='city'  LEFT JOIN zcity city ON city.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=city.zregiontype  WHERE  zguide.zidmtrip=city.zguide AND zguide.zisselected=1 LIMIT 1)", values) > 0;
            result &= db.delete("ZVISIT", "zvisit.ztrip IN (select z_pk FROM ztrip WHERE (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null)AND ztrip.zismain=1 )");
            // The main trip's ZUPDATEDAT is bumped even when nothing matched, so anything that
            // compares update times sees the reset.
            touchMainTrip(db);
            return result;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return result;
    }

    /**
     * Sets ZUPDATEDAT to the current time on the main, active, non-template trip of the selected
     * guide, and returns true only when at least one row changed.
     */
    public static boolean touchMainTrip(Database db) {
        ContentValues values = new ContentValues();
        try {
            values.put("ZUPDATEDAT", System.currentTimeMillis());
            return db.update("ZTRIP", "ztrip.zismain=1 AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND ztrip.zguide IN ( SELECT zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 )", values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            values.clear();
        }
    }

    /**
     * Removes the visits and then the trip rows that carry the given share id, inside one
     * transaction, and closes the database afterwards.
     */
    public static boolean deleteByShareId(int shareId, Database db) {
        db.beginTransaction();
        try {
            // Visits go first because they are found through the z_pk of trips with this share id;
            // once the trip rows are deleted, this subquery would match nothing.
            db.delete("ZVISIT", "ztrip IN (select z_pk FROM ztrip WHERE zidshare=" + shareId + ")");
            db.delete("ztrip", "zidshare=" + shareId);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            db.endTransaction();
            // The connection is closed in finally, so any caller that goes on using the same
            // Database after this call has to reopen it.
            db.closeDatabase();
        }
        // The method returns true whether or not the deletes succeeded, since errors are only
        // logged.
        return true;
    }

    /**
     * Loads the main trip on first use, creating and saving one if none exists, and serves the
     * cached object until clearCache or clearCache-calling writes reset it.
     */
    public static Trip getMainTrip(Database db) {
        if (mainTrip == null) {
            mainTrip = loadMain(true, true, true, db);
        }
        return mainTrip;
    }

    /**
     * When a template has been chosen through setTemplateShareId, this returns the template trip
     * and reloads it from the stored share id if the cache was cleared; otherwise it falls back to
     * the main trip.
     */
    public static Trip getActiveTrip(Database db) {
        if (templateLoaded) {
            if (templateTrip == null) {
                // A share id of 0 or less, including a missing setting that yields the default 0,
                // leaves templateTrip null, and null is returned.
                int templateShareId = AppSettings.getInstance(db.context).getInt("TRIP_TEMPLATE_ID_SHARE", 0);
                if (templateShareId > 0) {
                    templateTrip = loadByShareId(templateShareId, db);
                    // The flag is forced to true after loading, so this object counts as a
                    // template even if the row's ZISTEMPLATE is not 1.
                    templateTrip.template = true;
                }
            }
            return templateTrip;
        }
        return getMainTrip(db);
    }

    /**
     * Deletes, in dependency order, the visits, the ZTRIPINFO rows and finally the template trip
     * rows of the guide with the given sku.
     */
    public static void deleteTemplateByGuide(String sku, Database db) {
        ContentValues values = new ContentValues();
        try {
            // This delete and the ZTRIPINFO delete below both find their rows through the template
            // trip, so the trip row has to remain until they have run.
            db.delete("ZVISIT", "ztrip IN ( select ztrip.z_pk FROM zguide left join ztrip on ztrip.zguide=zguide.zidmtrip  WHERE  zguide.zsku=? and ZISTEMPLATE=1)", new String[]{sku});
            db.delete("ZTRIPINFO", "ztripidshare>0 and ztripidshare=( select ztrip.zidshare from ztrip where ZISTEMPLATE=1 and zguide=( select zidmtrip from zguide where zguide.zsku=? limit 1 ) )", new String[]{sku});
            db.delete("ztrip", "ZISTEMPLATE=1 and zguide=(select zidmtrip from zguide where zguide.zsku=? limit 1)", new String[]{sku});
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            // clearCache runs even when a delete fails, so no cached trip can still refer to a
            // removed template.
            clearCache();
            values.clear();
        }
    }

    /**
     * Drops every cached trip and the template mode; the next getMainTrip or getActiveTrip
     * rebuilds them from the database.
     */
    public static void clearCache() {
        templateLoaded = false;
        mainTrip = null;
        templateTrip = null;
    }

    /**
     * Forgets the chosen template in settings and in memory, so getActiveTrip goes back to
     * returning the main trip; the cached mainTrip is kept.
     */
    public static void clearTemplateShareId(Context context) {
        AppSettings.getInstance(context).removeKey("TRIP_TEMPLATE_ID_SHARE");
        templateLoaded = false;
        templateTrip = null;
    }

    /**
     * Stores the share id, loads that trip right away and switches getActiveTrip into template
     * mode.
     */
    public static void setTemplateShareId(int templateShareId, Database db) {
        AppSettings.getInstance(db.context).setInt("TRIP_TEMPLATE_ID_SHARE", templateShareId);
        // loadByShareId returns an empty Trip rather than null when no row matches, so
        // templateTrip is never null after this call.
        templateTrip = loadByShareId(templateShareId, db);
        templateLoaded = true;
    }

    /**
     * Returns a Trip filled from the row with this share id, or a default Trip with dbId -1 when
     * no row matches or the query fails.
     */
    public static Trip loadByShareId(int shareId, Database db) {
        Trip trip = new Trip();
        Cursor cursor = null;
        try {
            // The two subqueries yield a visit key when the trip has any visit, and another when
            // it has a visit whose period type is not an accommodation; fillFromCursor turns each
            // into a boolean.
            cursor = db.rawQuery(" SELECT " + PoiQueries.joinColumns(PoiQueries.tripColumns)
                    + ", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT , (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE WHERE zperiodtype.ZISACCOMMODATION !=1 AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY FROM ztrip WHERE ztrip.zidshare="
                    + shareId, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                fillFromCursor(trip, cursor);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return trip;
    }

    /**
     * Copies one row from a query that selects the trip columns plus the ZVISIT_HAS_VISIT and
     * ZVISIT_HAS_VISIT_ONLY aliases; a cursor without one of these columns gives getColumnIndex -1
     * and fails here.
     */
    private static void fillFromCursor(Trip trip, Cursor cursor) {
        trip.dbId = cursor.getInt(cursor.getColumnIndex("Z_PK"));
        trip.currentDayNumber = cursor.getInt(cursor.getColumnIndex("ZCURRENTDAYNUMBER"));
        trip.currentPeriod = cursor.getInt(cursor.getColumnIndex("ZCURRENTPERIOD"));
        trip.duration = cursor.getLong(cursor.getColumnIndex("ZDURATION"));
        trip.shouldPublish = cursor.getInt(cursor.getColumnIndex("ZSHOULDPUBLISH")) == 1;
        trip.shouldShare = cursor.getInt(cursor.getColumnIndex("ZSHOULDSHARE")) == 1;
        trip.shareIncludeNotes = cursor.getInt(cursor.getColumnIndex("ZSHAREINCLUDENOTES")) == 1;
        trip.shareIncludePictures = cursor.getInt(cursor.getColumnIndex("ZSHAREINCLUDEPICTURES")) == 1;
        trip.main = cursor.getInt(cursor.getColumnIndex("ZISMAIN")) == 1;
        trip.active = cursor.getInt(cursor.getColumnIndex("ZISACTIVE")) == 1;
        trip.template = cursor.getInt(cursor.getColumnIndex("ZISTEMPLATE")) == 1;
        trip.webPage = cursor.getString(cursor.getColumnIndex("ZWEBPAGE"));
        // ZSHAREDAT feeds both shareDate and sharedAt, but save writes back only sharedAt.
        long sharedTime = cursor.getLong(cursor.getColumnIndex("ZSHAREDAT"));
        trip.shareDate = sharedTime;
        trip.sharedAt = sharedTime;
        trip.updatedAt = cursor.getLong(cursor.getColumnIndex("ZUPDATEDAT"));
        trip.localId = cursor.getString(cursor.getColumnIndex("ZIDLOCAL"));
        trip.shareId = cursor.getInt(cursor.getColumnIndex("ZIDSHARE"));
        // The setters are used instead of direct field access so that the cached startDay and
        // endDay are reset.
        trip.setEndDate(cursor.getLong(cursor.getColumnIndex("ZENDDATE")));
        trip.setStartDate(cursor.getLong(cursor.getColumnIndex("ZSTARTDATE")));
        // ZCREATEDAT is stored in local time by save through gmtToLocal, so it is turned back into
        // GMT here, keeping the two conversions paired.
        trip.createdAt = CommonUtils.localToGmt(cursor.getLong(cursor.getColumnIndex("ZCREATEDAT")));
        trip.name = cursor.getString(cursor.getColumnIndex("ZNAME"));
        // The subqueries return a z_pk or NULL, and getInt reads NULL as 0, so any existing visit
        // key makes the flag true.
        trip.hasVisit = cursor.getInt(cursor.getColumnIndex("ZVISIT_HAS_VISIT")) > 0;
        trip.hasVisitOnly = cursor.getInt(cursor.getColumnIndex("ZVISIT_HAS_VISIT_ONLY")) > 0;
        trip.guideId = cursor.getInt(cursor.getColumnIndex("ZGUIDE"));
        trip.userId = cursor.getInt(cursor.getColumnIndex("ZUSERID"));
    }

    /**
     * Builds an active, non-main trip for the share id and inserts it without reloading; the
     * returned object keeps dbId -1, because save does not read the new key back.
     */
    public static Trip createForShareId(int shareId, Database db) {
        Trip trip = new Trip();
        trip.active = true;
        trip.main = false;
        trip.shareId = shareId;
        save(trip, true, false, db);
        return trip;
    }

    /**
     * Makes the row with key tripId the only main trip: the flag is cleared on every row first,
     * and then set on this one.
     */
    public static boolean setMainById(int tripId, Database db) {
        if (tripId < 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        boolean updated = false;
        try {
            clearMainFlag(db);
            values.put("zismain", "1");
            // The update reports false when no row has this key; by then every other trip has
            // already lost its main flag.
            updated = db.update("ZTRIP", "z_pk=" + tripId, values) > 0;
            // The cache is cleared so that the next getMainTrip reads the newly chosen row.
            clearCache();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return updated;
    }

    /**
     * Sets zismain to 0 on every row that has it set, and clears the cache even when the update
     * fails.
     */
    private static boolean clearMainFlag(Database db) {
        ContentValues values = new ContentValues();
        try {
            values.put("zismain", "0");
            return db.update("ZTRIP", "zismain!=0", values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            clearCache();
            values.clear();
        }
    }

    /**
     * Saves with reload, so mainTrip becomes the main row read back from the database rather than
     * the passed object; the return value is always true.
     */
    public static boolean saveAsMain(Trip trip, boolean withUpdatedAt, Database db) {
        mainTrip = save(trip, withUpdatedAt, true, db);
        return true;
    }

    /**
     * Writes every persistent field of the trip as one INSERT OR REPLACE into ZTRIP, and returns
     * either the same object or, when reload is true, the main trip reloaded from the database.
     */
    public static Trip save(Trip trip, boolean withUpdatedAt, boolean reload, Database db) {
        ContentValues values = new ContentValues();
        if (trip == null) {
            return trip;
        }
        try {
            // Only one row may be main, so the flag is cleared on all rows before a main,
            // non-template trip is written; a template trip is never stored as main.
            if (trip.main && !trip.template) {
                clearMainFlag(db);
            }
            values.put("ZCURRENTDAYNUMBER", trip.currentDayNumber);
            values.put("ZCURRENTPERIOD", trip.currentPeriod);
            values.put("ZENDDATE", trip.endDate);
            values.put("ZSTARTDATE", trip.startDate);
            // A null localId is replaced by a new random UUID for the row only; the object's field
            // stays null.
            values.put("ZIDLOCAL", trip.localId == null ? CommonUtils.randomUuid() : trip.localId);
            values.put("ZNAME", trip.name);
            values.put("ZUSERID", trip.userId);
            values.put("ZSHOULDPUBLISH", trip.shouldPublish ? 1 : 0);
            values.put("ZSHOULDSHARE", trip.shouldShare ? 1 : 0);
            values.put("ZSHAREINCLUDENOTES", trip.shareIncludeNotes ? 1 : 0);
            values.put("ZSHAREINCLUDEPICTURES", trip.shareIncludePictures ? 1 : 0);
            values.put("ZISMAIN", trip.main && !trip.template ? 1 : 0);
            values.put("ZWEBPAGE", trip.webPage);
            values.put("ZDURATION", trip.duration);
            values.put("ZISTEMPLATE", trip.template ? 1 : 0);
            // createdAt is stored in local time here and converted back to GMT in fillFromCursor.
            values.put("ZCREATEDAT", CommonUtils.gmtToLocal(trip.createdAt));
            values.put("ZIDSHARE", trip.shareId);
            values.put("ZISACTIVE", trip.active ? 1 : 0);
            values.put("ZSHAREDAT", trip.sharedAt);
            // With a positive dbId the z_pk is written, so REPLACE overwrites that row; without it
            // the database assigns a new key.
            if (trip.dbId > 0) {
                values.put("z_pk", trip.dbId);
            }
            if (trip.guideId > 0) {
                values.put("ZGUIDE", trip.guideId);
            }
            if (trip.shareId > 0) {
                values.put("ZIDSHARE", trip.shareId);
            }
            // When withUpdatedAt is false, ZUPDATEDAT is left out of the column list, so a
            // replaced row gets the column's default value rather than keeping its old one.
            if (withUpdatedAt) {
                values.put("ZUPDATEDAT", trip.updatedAt);
            }
            // Without a known guide the trip is linked to the selected guide
            String[][] guideColumn;
            // Each branch tests a null string, so a trip with a positive guideId gets no extra
            // column, and any other trip gets the subquery for the selected guide's key.
            if (trip.guideId > 0 && CommonUtils.isBlank((String) null)) {
                guideColumn = null;
            } else if (CommonUtils.isBlank((String) null)) {
                guideColumn = new String[][]{{"ZGUIDE", "(select zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 LIMIT 1)"}};
            } else {
                guideColumn = new String[][]{{"ZGUIDE", new StringBuilder("(select zguide.zidmtrip FROM zguide WHERE zguide.zsku='").append((String) null).append("' LIMIT 1)").toString()}};
            }
            // MtripDao.buildInsertSql combines the plain values with the extra column and its SQL
            // expression, which is placed as written rather than bound.
            db.execSql(MtripDao.buildInsertSql("INSERT OR replace into ZTRIP", values, guideColumn), (String[]) null);
            if (!reload) {
                return trip;
            }
            // The reload returns the main trip, not this trip, so callers saving a non-main trip
            // should pass reload as false.
            return loadMain(true, true, true, db);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return trip;
        } finally {
            values.clear();
        }
    }

    /**
     * Loads the active main trip of the table, skipping template rows when excludeTemplates is
     * true, and when none exists builds a new one with the next free key.
     */
    private static Trip loadMain(boolean main, boolean create, boolean excludeTemplates, Database db) {
        Trip.class.getName();
        new EmptyHolder();
        Trip trip = new Trip();
        Cursor cursor = null;
        try {
            // The LEFT JOIN on zguide adds no condition linking guide and trip, so it does not
            // restrict which trip row is chosen.
            cursor = db.rawQuery(new StringBuilder(" SELECT ")
                    .append(PoiQueries.joinColumns(PoiQueries.tripColumns))
                    .append(", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT , (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE WHERE zperiodtype.ZISACCOMMODATION !=1 AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY")
                    .append(" FROM ztrip LEFT JOIN zguide ON zguide.zisselected=1 WHERE ztrip.zismain=1  AND ZTRIP.zisactive=1 ")
                    .append(excludeTemplates ? " AND (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null)" : "")
                    .append(" order by ztrip.zismain DESC LIMIT 1 ").toString(), (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                fillFromCursor(trip, cursor);
            } else {
                // No main trip stored yet: prepare a new one
                trip.dbId = nextId(db);
                trip.main = main;
                if (create) {
                    trip.active = true;
                    // saveAsMain runs save with reload, which calls this method again; that second
                    // pass finds the row just written and caches it in mainTrip, while this method
                    // returns the locally built object.
                    saveAsMain(trip, true, db);
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return trip;
    }

    /**
     * Returns the highest Z_PK plus one; for an empty table, a negative top key or a failed query
     * it returns 1, so keys 4 and 9 give 10.
     */
    private static int nextId(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.query("ztrip", new String[]{"Z_PK"}, (String) null, (String[]) null, "Z_PK desc");
            if (cursor != null && cursor.moveToFirst()) {
                int lastId = cursor.getInt(0);
                if (lastId >= 0) {
                    return lastId + 1;
                }
            }
            return 1;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return 1;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * Removes every trip of the selected guide, then every visit whose trip row no longer exists,
     * and clears the cache; the result is false in every case.
     */
    public static boolean deleteOrphanVisits(Database db) {
        ContentValues values = new ContentValues();
        try {
            db.deleteRows("ztrip", " zguide = (select zidmtrip from zguide where zisselected=1 limit 1 )", (String[]) null);
            // The LEFT JOIN with "ztrip.z_pk is null" keeps only visits whose trip row is gone,
            // including those left by the delete just above.
            db.deleteRows("zvisit", " z_pk in ( "
                + "  select zvisit.z_pk " + " from zvisit " + " left join ztrip on ztrip.z_pk=zvisit.ztrip " + " where ztrip.z_pk is null " + ")", (String[]) null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            clearCache();
            values.clear();
        }
        return false;
    }

    /**
     * Returns a cursor with at most one row: the earliest-created non-template trip of the
     * selected guide that has both dates and at least one visit, with its name and the picture of
     * its first non-accommodation visit that has one; it returns null on failure.
     */
    public static Cursor queryTripList(Database db) {
        try {
            AppSession.getLegacyCategoryId(db.context);
            // The visits inside both picture subqueries are ordered by day and then by order in
            // the period, so the picture comes from the earliest visit in the plan that has one.
            return db.rawQuery("SELECT ZTRIP.z_pk AS _id, ZTRIP.ZNAME, ztrip.z_pk,(SELECT " + SqlFragments.pictureExpr()
                    + " AS ZA_ZPICTURE FROM zvisit LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE  ZVISIT.ztrip=ztrip.z_pk AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( ZA_ZPICTURE ,'')!='' order by zvisit.ZDAYNUMBER,zvisit.ZORDERINPERIOD LIMIT 1 ) AS DEFAULTPICTURE, (select zvisit.z_pk FROM zvisit WHERE  zvisit.ztrip=ztrip.z_pk LIMIT 1) AS has_visit ,(SELECT PICTUREMTRIP.zidmtrip FROM zvisit LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip WHERE  ZVISIT.ztrip=ztrip.z_pk AND zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( "
                    + SqlFragments.pictureExpr()
                    + " ,'')!='' order by zvisit.ZDAYNUMBER asc,zvisit.ZORDERINPERIOD asc ,ZPERIODTYPECONFITEM.zposition asc LIMIT 1) AS DEFAULTIDMTRIP FROM ZTRIP left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  WHERE  ztrip.zguide=zguide.zidmtrip AND  ZTRIP.ZENDDATE>0 AND ztrip.ZSTARTDATE>0 AND (ZTRIP.zistemplate!=1 or ifnull(ZTRIP.zistemplate,'')='' ) AND has_visit>0 order by ztrip.ZCREATEDAT asc LIMIT 1",
                    (String[]) null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * True when at least one main non-template trip has both dates; a null cursor from
     * queryTripSummaries raises an exception that is caught, and the method returns false.
     */
    public static boolean hasTrips(Database db) {
        Cursor cursor = null;
        try {
            cursor = queryTripSummaries(db);
            return cursor.moveToFirst();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * Selects the main non-template trips that have both dates, with a count of their
     * non-accommodation visits as NUMBER_VISIT and a first picture as DEFAULTPICTURE.
     */
    private static Cursor queryTripSummaries(Database db) {
        try {
            return db.query("ZTRIP",
                    new String[]{"ZTRIP.z_pk AS _id", "ZTRIP.ZNAME",
                    "(SELECT COUNT(*) FROM ZVISIT LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype WHERE  zperiodtype.ZISACCOMMODATION!=1 AND ZVISIT.ztrip=ztrip.z_pk) AS NUMBER_VISIT",
                    "ztrip.z_pk",
                    "(SELECT " + SqlFragments.pictureExpr()
                    + " AS ZA_ZPICTURE FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end  end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE  zperiodtype.ZISACCOMMODATION!=1 AND ZVISIT.ztrip=ztrip.z_pk AND ifnull( ZA_ZPICTURE ,'')!='' order by zvisit.ZDAYNUMBER,zvisit.ZORDERINPERIOD LIMIT 1 ) AS DEFAULTPICTURE",
                    "ZTRIP.ZDURATION"},
                    "ZTRIP.ZENDDATE>0 AND ztrip.ZSTARTDATE>0 AND ZTRIP.zistemplate!=1 AND ZTRIP.zismain=1", (String[]) null, (String) null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Writes both the current day and the current period, choosing the row by trip key when it is
     * positive, else by share id when that is positive.
     */
    public static boolean updateCurrentPosition(int dayNumber, int period, int tripId, int shareId, Database db) {
        if (tripId < 0 && shareId < 0) {
            return false;
        }
        try {
            // When neither id is positive but at least one is not negative, for example tripId 0
            // and shareId -1, no WHERE clause is appended and the statement updates every row of
            // ZTRIP.
            db.execSql(new StringBuilder("update ztrip set ZCURRENTDAYNUMBER = ? , ZCURRENTPERIOD = ? ")
                    .append(tripId > 0 ? " where z_pk=" + tripId
                    : shareId > 0 ? " where zidshare=" + shareId : "").toString(),
                    new String[]{String.valueOf(dayNumber), String.valueOf(period)});
            // The cached main trip gets the new position whichever row was updated, so callers are
            // expected to pass the main trip's ids.
            if (mainTrip != null) {
                mainTrip.currentPeriod = period;
                mainTrip.currentDayNumber = dayNumber;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Sets the current period on the trip found by key, else by share id, else on a newly inserted
     * row that holds only this column; a period of 0 or less is refused.
     */
    public static boolean updatePeriod(int period, int tripId, int shareId, Database db) {
        if (period <= 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        boolean updated = false;
        try {
            values.put("ZCURRENTPERIOD", period);
            // A key of 0 or less, or a key with no row, falls through to the share-id lookup, and
            // the same goes from the share id on to the insert.
            if (existsById(tripId, db)) {
                updated = db.update("ZTRIP", "Z_PK=" + tripId, values) > 0;
            } else if (existsByShareId(shareId, db)) {
                updated = db.update("ZTRIP", "ZIDSHARE=" + shareId, values) > 0;
            } else {
                updated = db.insert("ZTRIP", values) > 0L;
            }
            if (mainTrip != null) {
                mainTrip.currentPeriod = period;
            }
            return updated;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return updated;
    }

    /**
     * True only for a positive key that has a row; a failed query counts as not found.
     */
    private static boolean existsById(int tripId, Database db) {
        if (tripId <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("ZTRIP", new String[]{"Z_PK"}, "Z_PK=?", new String[]{String.valueOf(tripId)});
            return cursor != null && cursor.getCount() > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * Same check as existsById, made against the ZIDSHARE column.
     */
    private static boolean existsByShareId(int shareId, Database db) {
        if (shareId <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("ZTRIP", new String[]{"Z_PK"}, "ZIDSHARE=?", new String[]{String.valueOf(shareId)});
            return cursor != null && cursor.getCount() > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * Moves one visit, chosen by its primary key, to another period type, and returns true only
     * when a row changed.
     */
    public static boolean updateVisitPeriodType(int visitId, int periodType, Database db) {
        ContentValues values = new ContentValues();
        boolean updated = false;
        try {
            values.put("ZPERIODTYPE", periodType);
            if (db.update("ZVISIT", "Z_PK=" + visitId, values) > 0) {
                updated = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return updated;
    }

    /**
     * True when the selected guide has a template trip with a positive share id, which covers
     * templates that came from sharing as opposed to local ones.
     */
    public static boolean hasSharedTemplate(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" select ZTRIP.z_pk from zguide left join ztrip on ztrip.zguide=zguide.zidmtrip where " + "zguide.zisselected=1 and ztrip.ZISTEMPLATE=1  " + "AND ztrip.zidshare>0 " + "limit 1 ", (String[]) null);
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * Lists the active templates of the selected guide, newest update first, with the ZTRIPINFO
     * name in the chosen language when one exists, and the trip's own name otherwise through
     * coalesce.
     */
    public static Cursor queryTemplateList(Database db) {
        try {
            // The language join uses the user's language when the guide's language configuration
            // includes it, and the guide's default language otherwise; that choice decides which
            // ZTRIPINFO row supplies the name, theme and description.
            return db.rawQuery(" SELECT ZTRIP.z_pk AS _id, coalesce (ZTRIPINFO.ZNAME,ztrip.zname) ,ZTRIP.ZDURATION,ZTRIPINFO.ZTHEME,ZTRIPINFO.ZDESC,ztrip.z_pk,(SELECT "
                    + SqlFragments.pictureExpr()
                    + " AS ZA_ZPICTURE FROM zvisit LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zperiodtype.ZISACCOMMODATION !=1  AND ZVISIT.ztrip=ztrip.z_pk AND ifnull(ZA_ZPICTURE, '')!='' order by zvisit.ZDAYNUMBER asc,ZPERIODTYPECONFITEM.zposition asc,zvisit.ZORDERINPERIOD asc  LIMIT 1) AS DEFAULTPICTURE,ztrip.zname,(SELECT PICTUREMTRIP.zidmtrip FROM zvisit LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE zperiodtype.ZISACCOMMODATION !=1  AND ZVISIT.ztrip=ztrip.z_pk AND ifnull( "
                    + SqlFragments.pictureExpr()
                    + " ,'') != '' order by zvisit.ZDAYNUMBER asc,ZPERIODTYPECONFITEM.zposition asc,zvisit.ZORDERINPERIOD asc  LIMIT 1) AS DEFAULTIDMTRIP , ztrip.zidshare as ztrip_zidshare  FROM ZTRIP left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip   and case when zguide.ZHASCITYFILTER=1 then  city.zismain=1 else 1==1 end  LEFT JOIN ZTRIPINFO ON ZTRIPINFO.ZTRIPIDSHARE=ztrip.zidshare AND ZTRIPINFO.ZLANGUAGE=LANGUAGE.ZCODE WHERE  ztrip.zguide=zguide.zidmtrip AND ZTRIP.zistemplate=1 AND ZTRIP.zisactive=1 order by ZTRIP.ZUPDATEDAT desc",
                    (String[]) null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Swaps all main-trip visits between two day numbers, and returns false only when neither day
     * has a visit or an update fails.
     */
    public static boolean swapVisitDays(int firstDay, int secondDay, Database db) {
        ContentValues values = new ContentValues();
        try {
            if (!hasVisitOnDay(firstDay, db) && !hasVisitOnDay(secondDay, db)) {
                return false;
            }
            // The first day's visits are parked on day -400 while the second day's visits move
            values.put("ZDAYNUMBER", "-400");
            // Three moves are needed because two direct updates would mix both days together; for
            // days 2 and 5, day 2 goes to -400, day 5 goes to 2, and -400 goes to 5. A visit
            // already on day -400 of the main trip would end up on secondDay as well.
            db.update("zvisit", "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 " + "AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=" + firstDay + ")", values);
            values.put("ZDAYNUMBER", String.valueOf(firstDay));
            db.update("zvisit", "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 " + "AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=" + secondDay + ")", values);
            values.put("ZDAYNUMBER", String.valueOf(secondDay));
            db.update("zvisit", "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 " + "AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=-400)", values);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            values.clear();
        }
        return true;
    }

    /**
     * Tests whether the main trip has any visit on the given day; unlike the updates in
     * swapVisitDays, it does not exclude template rows.
     */
    private static boolean hasVisitOnDay(int dayNumber, Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select ZVISIT.ZDAYNUMBER from ZVISIT LEFT JOIN ZTRIP ON ZVISIT.ztrip=ztrip.z_pk where ZTRIP.zismain=1 " + "AND ZVISIT.ZDAYNUMBER= ? ", new String[]{String.valueOf(dayNumber)});
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * True when an active non-template trip has a visit for this POI on that trip's current day
     * and current period.
     */
    public static boolean hasVisitForPoi(Poi poi, Database db) {
        if (poi == null || !poi.hasDetails()) {
            return false;
        }
        Cursor cursor = null;
        try {
            String poiFilter;
            String[] args = null;
            // The POI is matched through its mtrip key first, then its local id (bound as an
            // argument), then its share id; with none of them set, the filter is empty and any
            // such visit matches.
            if (poi.mtripId > 0) {
                poiFilter = " AND zvisit.ZPOI=" + poi.mtripId;
            } else if (!CommonUtils.isBlank(poi.localId)) {
                poiFilter = " AND zvisit.ZPOIIDLOCAL=?";
                args = new String[]{poi.localId};
            } else if (poi.shareId <= 0) {
                poiFilter = " ";
            } else {
                poiFilter = " AND zvisit.ZPOIIDSHARE=" + poi.shareId;
            }
            // The day and period conditions sit in the join, but the WHERE on ztrip.zisactive
            // drops visits with no joined trip, so only visits on a trip's current day and period
            // are counted.
            cursor = db.rawQuery(" SELECT zvisit.Z_PK FROM zvisit LEFT JOIN ztrip ON (ztrip.z_pk=zvisit.ztrip AND zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD) WHERE ZTRIP.zisactive=1  AND (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null) "
                    + poiFilter + " LIMIT 1 ", args);
            return cursor != null && cursor.getCount() > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    /**
     * Public entry to loadMain, with the same flags, that neither reads nor sets the mainTrip
     * cache.
     */
    public static Trip loadMainTrip(Database db, boolean main, boolean create, boolean excludeTemplates) {
        return loadMain(main, create, excludeTemplates, db);
    }

    public static boolean renameTrip(Database db, String name, int tripId, int shareId) {
        return renameById(name, tripId, shareId, db);
    }

    /**
     * Renames the trip by key, else by share id, else by inserting a row that holds only ZNAME,
     * and patches the cached main trip's name in every case.
     */
    private static boolean renameById(String name, int tripId, int shareId, Database db) {
        ContentValues values = new ContentValues();
        boolean updated = false;
        try {
            values.put("ZNAME", name);
            if (existsById(tripId, db)) {
                updated = db.update("ZTRIP", "Z_PK=" + tripId, values) > 0;
            } else if (existsByShareId(shareId, db)) {
                updated = db.update("ZTRIP", "ZIDSHARE=" + shareId, values) > 0;
            } else {
                updated = db.insert("ZTRIP", values) > 0L;
            }
            if (mainTrip != null) {
                mainTrip.name = name;
            }
            return updated;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return updated;
    }

    public static boolean setCurrentDayInRange(Database db, int dayNumber, int tripId, int shareId) {
        return updateCurrentDay(dayNumber, tripId, shareId, db);
    }

    /**
     * Sets the current day with the same key, share id and insert order as updatePeriod; a
     * negative day is refused, and day 0 is accepted.
     */
    private static boolean updateCurrentDay(int dayNumber, int tripId, int shareId, Database db) {
        ContentValues values = new ContentValues();
        if (dayNumber < 0) {
            return false;
        }
        boolean updated = false;
        try {
            values.put("ZCURRENTDAYNUMBER", dayNumber);
            if (existsById(tripId, db)) {
                updated = db.update("ZTRIP", "Z_PK=" + tripId, values) > 0;
            } else if (existsByShareId(shareId, db)) {
                updated = db.update("ZTRIP", "ZIDSHARE=" + shareId, values) > 0;
            } else {
                updated = db.insert("ZTRIP", values) > 0L;
            }
            if (mainTrip != null) {
                mainTrip.currentDayNumber = dayNumber;
            }
            return updated;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return updated;
    }

    /**
     * Sets the order and the new period type of one visit, found by trip, day and old period type,
     * and by a POI whose mtrip key, share id or local id matches the ZPOI row with key poiId.
     */
    public static boolean updateVisitOrder(Database db, int poiId, int orderInPeriod, int dayNumber, int newPeriodType, int periodType, int tripId) {
        try {
            // The bound arguments follow the placeholders: order, new period type, then poiId
            // three times, once for each identity check.
            db.execSql(" update ZVISIT set  zorderinperiod = ?  " + ",zperiodType = ? " + " where  ztrip = " + tripId
                    + " AND zdayNumber = " + dayNumber + " AND zperiodtype=" + periodType
                    + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) " + "OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) " + "OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[]{String.valueOf(orderInPeriod), String.valueOf(newPeriodType), String.valueOf(poiId), String.valueOf(poiId), String.valueOf(poiId)});
            return true;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /**
     * Returns the ZPOI key of the main trip's accommodation visit on its current day, or -1 when
     * there is none or the query fails.
     */
    public static int findCurrentVisitPoiId(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.queryJoined("ztrip", " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " + " left join zcity city on city.zidmtrip=zpoi.zcity " + " left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ", new String[]{"ZPOI.Z_PK AS _id"}, " ztrip.zismain=1 " + " AND zperiodtype.ZISACCOMMODATION=1 " + " AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ", new String[0], "zvisit.zdaynumber LIMIT 1");
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
            return -1;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return -1;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }

    public final long getEndDate() {
        return this.endDate;
    }

    /**
     * Resets the cached endDay, so the next getEndDay recomputes it from the new value.
     */
    public final void setEndDate(long endDate) {
        this.endDate = endDate;
        this.endDay = -1L;
    }

    public final long getStartDate() {
        return this.startDate;
    }

    /**
     * Resets the cached startDay in the same way as setEndDate.
     */
    public final void setStartDate(long startDate) {
        this.startDate = startDate;
        this.startDay = -1L;
    }

    public final double getDayCount() {
        return this.computeDayCount();
    }

    /**
     * Counts the days inclusively between the start and end days, so the same day gives 1 and two
     * days apart gives 3; the result is a whole number even though the type is double.
     */
    public final double computeDayCount() {
        long firstDay = this.getStartDay();
        long lastDay = this.getEndDay();
        // Both days stay at -1 when their dates are 0 or less, so this branch needs both dates to
        // be set.
        if (firstDay >= 1L && lastDay >= 1L) {
            return (int) CommonUtils.absDaysBetween(firstDay, lastDay) + 1;
        }
        // With no start or end day known, the day count set on the trip is used, else three days.
        if (this.dayCount > 0) {
            return this.dayCount;
        }
        return 3.0;
    }

    /**
     * Computes the GMT form of startDate on first use and caches it; with no start date it stays
     * at -1.
     */
    public final long getStartDay() {
        if (this.startDay == -1L) {
            long start = this.startDate;
            if (start > 0L) {
                this.startDay = CommonUtils.localToGmt(start);
            }
        }
        return this.startDay;
    }

    /**
     * Computes and caches endDay the same way getStartDay does for the start.
     */
    public final long getEndDay() {
        if (this.endDay == -1L) {
            long end = this.endDate;
            if (end > 0L) {
                this.endDay = CommonUtils.localToGmt(end);
            }
        }
        return this.endDay;
    }

    public final boolean hasDates() {
        return this.startDate > 0L && this.endDate > 0L;
    }

    /**
     * Returns the date of the current day, counting from the start day: with currentDayNumber 3 it
     * returns start plus two days. It returns null when that number lies outside 1..day count or
     * an exception occurs.
     */
    public final Date getCurrentDate() {
        try {
            Calendar calendar = Calendar.getInstance();
            int day = 0;
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // setTimeInMillis replaces the whole calendar time, so the returned date is the
            // start-day instant itself.
            calendar.setTimeInMillis(this.getStartDay());
            double dayCount = this.computeDayCount();
            while (day < dayCount) {
                day++;
                if (day == this.currentDayNumber) {
                    return calendar.getTime();
                }
                calendar.add(Calendar.DATE, 1);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Brings the trip's days in line with its dates after they changed: the visits past its last
     * day are deleted and the current day is kept within the days.
     */
    public static boolean refreshDays(int tripId, MtripDao db) {
        // Reads only the columns needed, so the trip's name and other fields are not touched.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZSTARTDATE, ZENDDATE, ZCURRENTDAYNUMBER, ZIDSHARE FROM ZTRIP WHERE Z_PK=?", new String[]{String.valueOf(tripId)});
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            Trip trip = new Trip();
            trip.dbId = tripId;
            trip.setStartDate(cursor.getLong(0));
            trip.setEndDate(cursor.getLong(1));
            int currentDay = cursor.getInt(2);
            int shareId = cursor.getInt(3);
            // A trip without both dates has a fallback day count, not a real one, so nothing is
            // deleted or clamped for it.
            if (!trip.hasDates()) {
                return false;
            }
            int days = (int) trip.computeDayCount();
            // Visit.deleteVisitsAfterDay receives the first day number past the trip's last day,
            // for example 6 when the dates span five days.
            Visit.deleteVisitsAfterDay(days + 1, tripId, db);
            // A current day outside 1..days is clamped: 7 with five days becomes 5, and 0 becomes
            // 1.
            if (currentDay > days || currentDay < 1) {
                setCurrentDayInRange(db, Math.max(1, Math.min(currentDay, days)), tripId, shareId);
            }
            return true;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
    }
}
