/*
 * Provides static SQL reads and writes on the ZVOYAGE table. Each method takes a Database; readers
 * take the first row of a Cursor and close it in a finally block, and failures go to
 * AppUtils.logError and become a fallback such as -1, false, null, "" or an all-false array. One
 * row is marked main by zismain=1, and most readers select that row. setMainVoyage sets zismain to
 * 0 on every row and then to 1 on the chosen id. loadMainVoyage builds an aliased SELECT and
 * passes the row to readVoyage, which fills a VoyageMenu from columns and from the zjson blob that
 * fillValuesFromJson writes and updateVoyage later merges into.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.a.a.a_2;

import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

/** Reads and writes of ZVOYAGE rows. */
public final class VoyageQueries {

    /**
     * Returns zidmtrip of the first row with zismain=1. It returns -1 when no such row exists,
     * when the cursor is null or when the query throws. If several rows carry zismain=1, the row
     * the database returns first wins.
     */
    public static int getMainVoyageId(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT zidmtrip FROM ZVOYAGE  WHERE zvoyage.zismain=1 ",
                    (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Negative ids return false without querying. Otherwise the result is true only when the row
     * exists and ZSHOULDUPDATE reads exactly 1. updateVoyage writes 0 to that column.
     */
    public static boolean isUpdateNeeded(Database db, int voyageId) {
        if (voyageId < 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT zvoyage.ZSHOULDUPDATE FROM zvoyage  WHERE zvoyage.zidmtrip="
                                    + String.valueOf(voyageId),
                            (String[]) null);
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1) {
                return true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Negative ids return false before any setting or row is touched. The result is true only when
     * the final update changes at least one row. An id with no row still clears zismain on every
     * row, so the method then returns false and leaves no main voyage.
     */
    public static boolean setMainVoyage(Database db, int voyageId) {
        if (voyageId < 0) {
            return false;
        }
        boolean done = false;
        ContentValues values = new ContentValues();
        try {
            AppSettings settings = AppSettings.getInstance(db.context);
            // The same flag set and KTTSSL removal also run in the finally block of updateVoyage.
            settings.setBoolean("HAS_TRACKING_ACTIVED", true);
            settings.removeKey("KTTSSL");
            // Clearing must come before setting, or the old main row would keep zismain=1 next to
            // the new one. The boolean it returns is ignored, so an empty table still reaches the
            // update below.
            clearMainVoyage(db);
            values.put("zismain", "1");
            done = db.update(
                    "ZVOYAGE",
                    "zidmtrip=" + String.valueOf(voyageId),
                    values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return done;
    }

    /**
     * A null where clause updates every row. It returns true when at least one row changed, so an
     * empty table gives false.
     */
    private static boolean clearMainVoyage(Database db) {
        boolean done = false;
        ContentValues values = new ContentValues();
        try {
            values.put("zismain", "0");
            done = db.update("ZVOYAGE", null, values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return done;
    }

    /**
     * Unlike the other readers, this method does not close the cursor: the caller owns the
     * returned Cursor and must close it. The method returns null on error. Android's CursorAdapter
     * needs a column named _id, which the first alias supplies.
     */
    public static Cursor listVoyages(final Database db, final boolean isFuture) {
        try {
            // In the future branch, rows with a null end or a null start date always match. The
            // past branch only compares zenddate, and a NULL comparison is never true in SQL, so
            // undated rows appear only in the future list.
            String whereClause = "ZVOYAGE.zenddate is null or ZVOYAGE.zstartdate is null or ZVOYAGE.zenddate >= ";
            final String sortOrder;
            if (isFuture) {
                // The CASE gives 1 to rows without a start date, so they sort after every dated
                // row. Then come ascending start date and name.
                sortOrder = "case WHEN ZVOYAGE.zstartdate is null THEN 1 else 0 end asc , ZVOYAGE.zstartdate asc  ,ZVOYAGE.ZNAME asc ";
            } else {
                // The most recently ended voyage comes first, with ties broken by name.
                sortOrder = " ZVOYAGE.zenddate desc  , ZVOYAGE.ZNAME asc ";
            }
            // The cutoff is now minus 24*60*60000 = 86,400,000 ms, one day. For example, a
            // localTimeNow of 1,000,000,000 makes the clause compare against 913,600,000, so a
            // voyage that ended half a day ago still counts as future.
            whereClause = (isFuture ? whereClause : " ZVOYAGE.zenddate < ")
                    + " " + (CommonUtils.localTimeNow() - (24 * 60) * 60000);
            final String[] columns = new String[]{"ZVOYAGE.zidmtrip as _id",
                    "ZVOYAGE.ZNAME",
                    "ZVOYAGE.zstartdate",
                    "ZVOYAGE.zenddate",
                    "ZVOYAGE.zidmtrip",
                    "ZVOYAGE.zfirst_product_sku",
                    "ZVOYAGE.ZHEADERURL"};
            return db.query("ZVOYAGE", columns, whereClause, null, sortOrder);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Takes the earliest-starting voyage whose end is at or after the one-day-back cutoff used by
     * listVoyages. The method returns -1 when there is no row, when the start date is not
     * positive, when the computed gap is not positive, or when the query throws.
     */
    public static int getDaysUntilNextVoyage(Database db) {
        Cursor cs = null;
        long startDate;

        try {
            cs = db.query(
                    "ZVOYAGE",
                    new String[]{"ZVOYAGE.zstartdate", // 0
                            "ZVOYAGE.zenddate"},
                    "  ZVOYAGE.zenddate >= "
                            + (CommonUtils.localTimeNow() - (24 * 60) * 60000), null,
                    " ZVOYAGE.zstartdate asc ,ZVOYAGE.ZNAME asc ");
            if (cs != null && cs.moveToFirst()) {
                startDate = cs.getLong(0);
                if (startDate > 0) {
                    // The gap is measured from the same cutoff, one day before now, not from now
                    // itself. Only a positive result is turned into days by AppUtils.millisToDays.
                    startDate = CommonUtils.millisDifference(
                            CommonUtils.localTimeNow() - (24 * 60) * 60000,
                            startDate);
                    if (startDate > 0) {
                        return AppUtils.millisToDays(startDate);
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cs);
        }
        return -1;
    }

    /**
     * Returns ZDESCRIPTION of the main row. The result is null when there is no main row, when the
     * column is null, or on error.
     */
    public static String getMainDescription(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.query("ZVOYAGE",
                    new String[]{"ZDESCRIPTION"},
                    "zvoyage.zismain=1", null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Reads one flag column of the main row and returns true when it is greater than 0. It returns
     * false when there is no main row or on error.
     */
    public static boolean hasUber(Database db) {
        Cursor cs = null;
        try {
            cs = db.rawQuery(
                    " SELECT zhas_uber FROM ZVOYAGE WHERE zvoyage.zismain=1 ",
                    (String[]) null);
            if (cs != null && cs.moveToFirst()) {
                return cs.getInt(0) > 0;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cs);
        }
        return false;
    }

    public static VoyageMenu loadMainVoyage(Database db) {
        db.getClass().getName();
        new EmptyHolder();
        Cursor cs = null;
        try {
            // Each alias here is looked up by name in readVoyage, so the two must change together.
            // This query does not select ZVOYAGE_HAS_CRUISE, ZANCIDASATIS, ZVOYAGE_ZGROUPINFO_DATA
            // or ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE, so readVoyage finds -1 for them and leaves those
            // fields at their defaults. The trailing comma after ZTRAVELTYPE comes before the text
            // of bookingSubquery.
            final String sql = " SELECT  ZSTARTDATE as ZVOYAGE_ZSTARTDATE ,ZENDDATE as ZVOYAGE_ZENDDATE"
                    + " ,ZNAME as ZVOYAGE_ZNAME ,ZIDMTRIP as ZVOYAGE_ZIDMTRIP ,zjson as ZZVOYAGEJSON"
                    + " ,ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION"
                    + " ,ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION"
                    + " ,ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT"
                    + " ,ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON"
                    + " ,ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID "
                    + " , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE"
                    + " , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE,"
                    + bookingSubquery()
                    + " FROM ZVOYAGE  WHERE zvoyage.zismain=1 ";

            cs = db.rawQuery(sql, (String[]) null);
            if (cs != null && cs.moveToFirst()) {
                // readVoyage may throw, for example on malformed zjson. The catch below turns that
                // into a null result.
                return readVoyage(db.context, cs);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cs);
        }
        return null;
    }

    /**
     * Subquery telling whether the voyage's group has an ancillary of one of
     * the booking types; aliased ZHAS_BOOKING.
     */
    public static String bookingSubquery() {
        // The subquery is correlated on zvoyage.zgroupid, so it is only valid inside a SELECT FROM
        // ZVOYAGE. It yields the zidmtrip of one matching ancillary, or NULL. readVoyage treats
        // only values above 0 as a booking. Because of the left join, a group row with no
        // ancillary has a NULL ztype, so the IN list excludes it.
        StringBuilder sb = new StringBuilder(" ( select zancillary.zidmtrip from zgroupancillary "
                + " left join zancillary on zancillary.z_pk=zgroupancillary.zancillarypk "
                + " where  zgroupancillary.zgroupid=zvoyage.zgroupid "
                + " and   zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge')"
                + " limit 1 ) as ZHAS_BOOKING ");
        return sb.toString();
    }

    /**
     * Maps one row into a VoyageMenu.
     */
    public static VoyageMenu readVoyage(Context context, Cursor cursor) throws Exception {
        // The cursor must already sit on a row; it is read, not moved or closed. Columns checked
        // against -1 are optional. The others must exist under the aliases built by
        // loadMainVoyage.
        VoyageMenu voyageMenu = new VoyageMenu();
        java.util.Date[] dates;
        final long startDate = cursor.getLong(cursor.getColumnIndex("ZVOYAGE_ZSTARTDATE"));
        final long endDate = cursor.getLong(cursor.getColumnIndex("ZVOYAGE_ZENDDATE"));
        final int hasCruiseIndex = cursor.getColumnIndex("ZVOYAGE_HAS_CRUISE");

        if (hasCruiseIndex != -1) {
            voyageMenu.offlineMapEnabled = cursor.getInt(hasCruiseIndex) == 1;
        }

        // A null date column reads as 0, so the dates, the ship stop position and the expiry are
        // filled only when both dates are set. Otherwise those fields keep their defaults.
        if (startDate > 1 && endDate > 1) {
            dates = new Date[2];
            dates[0] = new Date(CommonUtils.localToGmt(startDate));
            dates[1] = new Date(CommonUtils.localToGmt(endDate));

            voyageMenu.dates = dates;
            // The position is built from ZUSERSHIPSTOPLAT, then ZUSERSHIPSTOPLON. After
            // clearShipStop, both hold -500.0.
            a_2 offlineMap = new a_2(cursor.getDouble(cursor.getColumnIndex("ZVOYAGE_ZSHIPLAT")),
                    cursor.getDouble(cursor.getColumnIndex("ZVOYAGE_ZSHIPLON")));

            voyageMenu.offlineMap = offlineMap;
            voyageMenu.mapExpiry = cursor.getLong(cursor.getColumnIndex("ZVOYAGE_ZEXPIRATION"));
        }

        voyageMenu.voyageTitle = cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZNAME"));
        voyageMenu.voyageId = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
        // This starts as a check that the end date has not yet passed by device time; an endDate
        // of 0 makes it false. When zjson is present, it is later ANDed with two JSON flags.
        voyageMenu.hasAddItems = Calendar.getInstance().getTimeInMillis() <= endDate;
        // A document is reported only for a positive id whose wiki configuration file exists on
        // disk under StoragePaths.
        voyageMenu.hasGuideDocuments = voyageMenu.voyageId > 0
                && new File(StoragePaths.getInstance(context).getWikiConfPath(voyageMenu.voyageId)).exists();
        voyageMenu.hasAboutTrip = !CommonUtils.isBlank(cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZDESCRIPTION")));
        voyageMenu.shouldUpdate = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZSHOULDUPDATE")) == 1;
        // The value comes from the ZHAS_BOOKING alias of bookingSubquery. It is passed to
        // buildMenu and not stored on voyageMenu.
        final boolean hasBooking = cursor.getInt(cursor
                .getColumnIndex("ZHAS_BOOKING")) > 0;
        final int asatisColumnIndex = cursor.getColumnIndex("ZANCIDASATIS");
        voyageMenu.hasAncillaryInfo = asatisColumnIndex != -1 && !CommonUtils.isBlank(cursor.getString(asatisColumnIndex));
        voyageMenu.mapZoom = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZGROUPID"));

        int columnIndex;
        final String zjson;
        JSONArray images;
        JSONObject voyage;
        String tmp;
        String[] vals;
        boolean groupInfoEnabled;
        zjson = cursor.getString(cursor
                .getColumnIndex("ZZVOYAGEJSON"));
        // With a blank zjson, every JSON-derived field and mapName keep their defaults, and
        // buildMenu is never called.
        if (!CommonUtils.isBlank(zjson)) {
            // Malformed JSON throws here and leaves readVoyage. loadMainVoyage then logs it and
            // returns null.
            voyage = new JSONObject(zjson);
            images = voyage.optJSONArray("mobile_header_pictures");

            voyageMenu.loadImages(images);

            // The branch runs only without header images and when the column is present. The text
            // must split into exactly four parts: name, integer id, description, flag. For
            // example, "A---###---12---###---B---###---1" gives GroupInfo(12) named A, described
            // B, enabled. String.split drops trailing empty parts, so an empty last part gives 3
            // parts and skips the branch. A non-numeric id throws NumberFormatException out of
            // readVoyage.
            if (!voyageMenu.hasImages() && (columnIndex = cursor.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA")) != -1
                    && !CommonUtils.isBlank(tmp = cursor.getString(columnIndex))
                    && (vals = tmp.split("---###---")) != null && vals.length == 4) {
                voyageMenu.groupInfo = new GroupInfo(Integer.valueOf(vals[1]));
                voyageMenu.groupInfo.name = vals[0];
                voyageMenu.groupInfo.description = vals[2];
                groupInfoEnabled = Integer.valueOf(vals[3]) == 1;
            } else {
                groupInfoEnabled = false;
            }

            // optBoolean gives false and optString gives "" for a missing key. The field names
            // differ from the JSON keys, so keep this mapping exactly as it is when changing
            // either side.
            voyageMenu.hasBookingOptions = voyage.optBoolean("manage_allow_travellers_tracking");
            voyageMenu.hasConcurItems = voyage.optBoolean("prompt_travellers_before_tracking_gps");
            voyageMenu.hasJournal = voyage.optBoolean("user_can_edit_destination_itinerary");
            voyageMenu.hasSharedItems = voyage.optBoolean("user_can_add_accommodations_to_voyage");
            voyageMenu.hasExplore = voyage.optBoolean("user_can_add_transports_to_voyage");
            voyageMenu.hasMap = voyage.optBoolean("user_can_online_check_in");
            voyageMenu.mapPath = voyage.optString("smooch_token");
            voyageMenu.hasTourLeader = voyage.optBoolean("is_tour_leader");
            voyageMenu.subtitle = voyage.optString("public_url");
            voyageMenu.title = voyage.optString("identifier");
            // When zjson is present, items can be added only if the end date has not passed and at
            // least one of the two JSON flags read above is true.
            voyageMenu.hasAddItems = voyageMenu.hasAddItems && (voyageMenu.hasSharedItems || voyageMenu.hasExplore);
            final int zhasAtLeaseOneGuideIndex = cursor.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE");
            // True only when the optional column is present in the row and its value is greater
            // than 0.
            final boolean fgis = zhasAtLeaseOneGuideIndex != -1 && cursor.getInt(zhasAtLeaseOneGuideIndex) > 0;
            // Runs after every flag above is set. groupInfoEnabled and the guide flag come from
            // the optional columns handled just before.
            voyageMenu.buildMenu(voyage.optJSONArray("menu_items"), false, hasBooking, context, groupInfoEnabled, fgis);
            voyageMenu.mapName = cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
        }
        return voyageMenu;
    }

    /**
     * Returns "" rather than null when there is no main row, when zjson is blank, when the key is
     * missing or when parsing fails. In each of those cases the initial value is kept.
     */
    public static String getMainIdentifier(Database db) {
        String hasInternalMapIdentifier = "";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT zjson FROM ZVOYAGE  WHERE zvoyage.zismain=1 ", (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                final String zjson = cursor.getString(0);
                if (!CommonUtils.isBlank(zjson)) {
                    hasInternalMapIdentifier = new JSONObject(zjson).optString("identifier");
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return hasInternalMapIdentifier;
    }

    /**
     * The array is replaced only after the blob parses. A missing row, a blank blob or malformed
     * JSON all leave both flags false.
     */
    public static Boolean[] getMainFlags(Database db) {
        Boolean[] flags = {Boolean.FALSE, Boolean.FALSE};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT zjson FROM ZVOYAGE WHERE zvoyage.zismain=1 ", (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                final String zjson = cursor.getString(0);
                if (!CommonUtils.isBlank(zjson)) {
                    final JSONObject voyage = new JSONObject(zjson);
                    flags = new Boolean[]{voyage.optBoolean("user_can_manage_flight"),
                            voyage.optBoolean("user_can_online_check_in")};
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return flags;
    }

    /**
     * LIMIT 1 without ORDER BY checks whichever row the database returns first. The result is true
     * only if that row's zidmtrip is positive, so an empty table gives false.
     */
    public static boolean hasAnyVoyage(Database db) {
        boolean freeProductCanBeShown = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT zidmtrip FROM ZVOYAGE limit 1", (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                final int zidmtrip = cursor.getInt(0);
                freeProductCanBeShown = zidmtrip > 0;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return freeProductCanBeShown;
    }

    /**
     * Uses getCount instead of moveToFirst, so any row with zismain=1 counts, whatever its id.
     */
    public static boolean hasMainVoyage(Database db) {
        boolean hasMainVoyage = false;

        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            " SELECT zidmtrip FROM ZVOYAGE WHERE zvoyage.zismain=1 ",
                            (String[]) null);
            if (cursor != null && cursor.getCount() > 0) {
                hasMainVoyage = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return hasMainVoyage;
    }

    /**
     * The outer FROM ZVOYAGE LIMIT 1 gives no row on an empty table, so the method returns null
     * there even though the subqueries alone would work. Entry 0 tests the first row's id. Entry 1
     * is true when some voyage has no start date or starts at or after now, with a positive id.
     */
    public static boolean[] getMainStatusFlags(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    " SELECT  zvoyage.zidmtrip"
                            + " , (SELECT ZVOYAGE.zidmtrip FROM zvoyage "
                            + " WHERE ZVOYAGE.zstartdate is null "
                            + " or ZVOYAGE.zstartdate >= " + CommonUtils.localTimeNow() + " limit 1 ) , "
                            + "(select ZGUIDE.ZTRAVELUPDATE from zguide  where  zsku='libya_guide_libyan_spider' )  FROM ZVOYAGE  limit 1 ",
                    (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                // ZTRAVELUPDATE is read in seconds and scaled by 1000. A missing guide or a null
                // value reads as 0, which is below 1, so an update is reported. Otherwise an
                // update needs auto-update enabled and CommonUtils.secondsBetween to report at
                // least 3600 seconds, one hour.
                long checkableGuideTimestamp = cursor.getLong(2);
                boolean hasGuideUpdate = (checkableGuideTimestamp < 1) ||
                        (AppUtils.isAutoUpdateEnabled(db.context)
                                && CommonUtils.secondsBetween(checkableGuideTimestamp * 1000L,
                                System.currentTimeMillis()) >= 3600);

                return new boolean[]{
                        cursor.getInt(0) > 0, // hasVoyage
                        cursor.getInt(1) > 0, // isThereOneFuture
                        hasGuideUpdate         // hasGuideUpdate
                };
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * A null where clause deletes every row. The result is the boolean db.delete returns, or false
     * when it throws.
     */
    public static boolean deleteAllVoyages(Database db) {
        boolean done = false;
        try {

            done = db.delete("zvoyage",
                    (String) null, (String[]) null);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return done;
    }

    /**
     * Both flags default to false and are replaced only when the query returns a row. The second
     * subquery reads ztrip, not ZVOYAGE. It counts visits on the main ztrip whose period type is
     * not accommodation and whose trip has positive start and end dates.
     */
    public static Boolean[] getSubjectFlags(Database db) {
        Boolean[] flags = {Boolean.FALSE, Boolean.FALSE};

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" select "
                    + "( SELECT "
                    + Database.pictureSubquery()
                    + " as ZA_ZPICTURE FROM zsubject "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + SqlFragments.tagJoin("zsubject.zidmtrip")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " AND zsubject.ztype ='advertising' AND ifnull(  ZA_ZPICTURE  , '') != '' ) AS has_pub"
                    + ", (SELECT count(zvisit.z_pk) FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE  ztrip.zismain=1  AND zperiodtype.ZISACCOMMODATION !=1  AND ztrip.zstartdate>0 AND ztrip.zenddate>0) ",
                    (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                // First flag: an advertising picture exists. Second flag: at least one visit
                // counts.
                flags = new Boolean[]{!CommonUtils.isBlank(cursor.getString(0)),
                        cursor.getInt(1) > 0};
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return flags;
    }

    /**
     * Stores the ship stop position of the main voyage.
     */
    public static boolean setShipStop(
            final a_2 geoPoint, final Database db) {
        boolean result = false;
        if (geoPoint != null && geoPoint.i()) {
            ContentValues values = new ContentValues();
            try {
                values.put("ZUSERSHIPSTOPLON", geoPoint.getLongitude());
                values.put("ZUSERSHIPSTOPLAT", geoPoint.getLatitude());
                values.put("ZUSERSHIPSTOPEXPIRATION", AppConstants.getNextDestinationTime(db));
                result = db.update("ZVOYAGE", "ZVOYAGE.zismain=1", values) > 0;
            } catch (Throwable e) {
                AppUtils.logError(e, false);
                result = false;
            } finally {
                values.clear();
            }
        }
        return result;
    }

    /**
     * Longitude -500.0 and latitude -500.0 lie outside every valid coordinate range (±180 and
     * ±90), and expiry -1 is below any time value. readVoyage still reads these values into the
     * position whenever both dates are set.
     */
    public static boolean clearShipStop(
            final Database db) {
        boolean result = false;
        ContentValues values = new ContentValues();
        try {
            values
                    .put("ZUSERSHIPSTOPLON", -500.0);
            values.put("ZUSERSHIPSTOPLAT",
                    -500.0);
            values.put("ZUSERSHIPSTOPEXPIRATION",
                    -1);
            result = db.update("ZVOYAGE",
                    "ZVOYAGE.zismain=1", values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            result = false;
        } finally {
            values.clear();
        }
        return result;
    }

    /**
     * Fills a {@code ContentValues} from a voyage JSON blob with the columns
     * {@code zdescription}, {@code zhas_acco_checkin}, {@code zhas_uber} and
     * {@code zjson}, updates the voyage row and saves its group infos.
     */
    public static void fillValuesFromJson(final Database db,
                                          final JSONObject json,
                                          final int voyageId,
                                          final ContentValues values) throws Throwable {
        values
                .put("zdescription", json
                        .optString("description"));
        values.put("zhas_acco_checkin", json
                .optBoolean("has_accommodation_checkin") ? 1
                : 0);
        values.put("zhas_uber", json
                .optBoolean("allow_uber") ? 1
                : 0);
        final JSONObject jso2 = new JSONObject();
        jso2.put("voyage_type",
                json.optString("voyage_type"));
        jso2.put("has_journal",
                json.optBoolean("has_journal"));
        // org.json removes a key when put is given null, so a missing array leaves no
        // mobile_header_pictures key. The same holds for menu_items and group_infos.
        jso2.put("mobile_header_pictures",
                json.optJSONArray("mobile_header_pictures"));
        jso2.put("manage_allow_travellers_tracking",
                json.optBoolean("manage_allow_travellers_tracking"));
        jso2.put("prompt_travellers_before_tracking_gps",
                json.optBoolean("prompt_travellers_before_tracking_gps"));
        jso2.put("user_can_edit_destination_itinerary",
                json.optBoolean("user_can_edit_destination_itinerary"));
        jso2.put("user_can_add_accommodations_to_voyage",
                json.optBoolean("user_can_add_accommodations_to_voyage"));
        jso2.put("user_can_add_transports_to_voyage",
                json.optBoolean("user_can_add_transports_to_voyage"));
        jso2.put("allow_uber",
                json.optBoolean("allow_uber"));
        jso2.put("user_can_manage_flight",
                json.optBoolean("user_can_manage_flight"));
        jso2.put("user_can_online_check_in",
                json.optBoolean("user_can_online_check_in"));
        jso2.put("is_tour_leader",
                json.optBoolean("is_tour_leader"));
        jso2.put("smooch_token",
                json.optString("smooch_token"));
        // Stores the group id from getGroupId, which is -1 when group_infos is absent or empty.
        jso2.put("group_id",
                getGroupId(json));
        jso2.put("is_tour_leader",
                json.optBoolean("is_tour_leader"));
        jso2.put("has_accommodation_checkin",
                json.optBoolean("has_accommodation_checkin"));
        jso2.put("public_url",
                json.optString("public_url"));
        jso2.put("identifier",
                json.optString("identifier"));
        jso2.put("description",
                json.optString("description"));
        jso2.put("menu_items",
                json.optJSONArray("menu_items"));
        jso2.put("group_infos",
                json.optJSONArray("group_infos"));
        values.put("zjson", jso2.toString());
        // The row-update result is ignored. Group infos are saved afterwards, even when no row
        // matched voyageId.
        db.update("ZVOYAGE",
                "zidmtrip=" + String.valueOf(voyageId),
                values);
        GroupInfo.saveFromJson(db, json
                .optJSONArray("group_infos"),
                -1, true);
    }

    /**
     * Returns {@code group_infos[0].group_id}, or -1 when there is none.
     */
    public static int getGroupId(final JSONObject json) {
        // optJSONObject(0) returns null for an empty array or a non-object entry, and optInt gives
        // 0 for a missing key. For example, [{"group_id":7}] gives 7, [] gives -1 and [{}] gives
        // 0.
        final JSONArray groupInfos = json
                .optJSONArray("group_infos");
        final JSONObject group = groupInfos == null ? null : groupInfos
                .optJSONObject(0);
        return group == null ? -1 : group.optInt("group_id");
    }

    /**
     * Updates the voyage JSON blob and stores the specific columns into the
     * database. Returns true when the database was updated and the stored
     * JSON changed.
     */
    public static boolean updateVoyage(final Database db,
                                       final JSONObject json, final int voyageId) throws Throwable {
        // Group infos are saved before the row update, so they are stored whatever the update
        // returns. zshouldupdate is reset to 0, which makes isUpdateNeeded return false for this
        // voyage.
        final AppSettings settings = AppSettings.getInstance(db.context);
        GroupInfo.saveFromJson(db, json
                .optJSONArray("group_infos"),
                -1, true);

        ContentValues values = new ContentValues();
        values.put("zdescription",
                json.optString("description"));
        values.put("zshouldupdate", "0");
        values.put("zhas_uber", json
                .optBoolean("allow_uber") ? 1
                : 0);
        // The stored blob is merged, not replaced: only the keys listed below are overwritten, and
        // keys such as identifier, group_id and voyage_type keep their stored values. With a blank
        // or missing old blob, zjson is not written at all and the method returns false.
        final String oldZjson = getJsonById(db, voyageId);
        boolean changedDescription = false;
        if (!CommonUtils.isBlank(oldZjson)) {
            try {
                final boolean userCanEditDestinatioItinerary = json
                        .optBoolean("user_can_edit_destination_itinerary");
                String newJson = null;
                JSONObject voyage = new JSONObject(oldZjson);
                voyage = voyage.put("description",
                        json.optString("description"));
                voyage = voyage.put("public_url",
                        json.optString("public_url"));
                voyage = voyage.put("has_journal",
                        json.optBoolean("has_journal"));
                voyage = voyage
                        .put("has_accommodation_checkin",
                                json.optBoolean("has_accommodation_checkin"));
                voyage = voyage
                        .put("manage_allow_travellers_tracking",
                                json.optBoolean("manage_allow_travellers_tracking"));
                voyage = voyage
                        .put("prompt_travellers_before_tracking_gps",
                                json.optBoolean("prompt_travellers_before_tracking_gps"));
                voyage = voyage
                        .put("user_can_add_accommodations_to_voyage",
                                json.optBoolean("user_can_add_accommodations_to_voyage"));
                voyage = voyage
                        .put("user_can_add_transports_to_voyage",
                                json.optBoolean("user_can_add_transports_to_voyage"));
                voyage = voyage
                        .put("user_can_edit_destination_itinerary",
                                userCanEditDestinatioItinerary);
                voyage = voyage.put("menu_items",
                        json.optJSONArray("menu_items"));
                voyage = voyage
                        .put("mobile_header_pictures",
                                json.optJSONArray("mobile_header_pictures"));
                newJson = voyage.toString();
                values.put("zjson", newJson);
                // Compares the whole serialized blob case-insensitively, so a change to any merged
                // key counts, not only description.
                changedDescription = !oldZjson
                        .equalsIgnoreCase(newJson);
            } catch (Throwable e) {
                AppUtils.logError(e, false);
            } finally {
                // Runs in finally, so the settings change even when merging throws. It runs only
                // when an old blob existed.
                settings.removeKey("KTTSSL");
                settings.setBoolean("HAS_TRACKING_ACTIVED", true);
            }
        }

        // The result is true only when a row was updated and the blob text differed. Sending the
        // same JSON twice makes the second call return false.
        return db.update(
                "ZVOYAGE",
                "zidmtrip="
                        + String.valueOf(voyageId), values) > 0
                && changedDescription;
    }

    /**
     * Returns the ZJSON column of a voyage by its ID.
     */
    private static String getJsonById(final Database db,
                                      final int voyageId) {
        // Returns null when there is no row for the id or when the query throws.
        Cursor cursor = null;
        String result = null;
        try {
            cursor = db.rawQuery(" SELECT zjson  FROM ZVOYAGE  WHERE  zvoyage.ZIDMTRIP="
                    + String.valueOf(voyageId),
                    (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns a two-length array: the first element is the timestamp and the
     * second one is the later of the timestamp and the user update timestamp
     * of a specific voyage.
     */
    public static long[] getTimestamps(final Database db, final int voyageId) {
        // Negative ids return {-1, -1} without querying. COALESCE maps NULL to -1 before the
        // two-argument max. For example, ZTIMESTAMP 100 with a null ZUSERUPDATE gives {100, 100},
        // and a null ZTIMESTAMP with ZUSERUPDATE 250 gives {-1, 250}. A missing row keeps {-1,
        // -1}.
        if (voyageId < 0) {
            return new long[]{-1, -1};
        }
        long[] timestamps = {-1, -1};
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT  COALESCE(ZTIMESTAMP,-1),max(COALESCE(ZTIMESTAMP,-1),COALESCE(ZUSERUPDATE,-1)) "
                                    + " FROM ZVOYAGE WHERE zidmtrip="
                                    + String.valueOf(voyageId),
                            (String[]) null);

            if (cursor != null && cursor.moveToFirst()) {
                timestamps = new long[]{cursor.getLong(0),
                        cursor.getLong(1)};
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return timestamps;
    }
}
