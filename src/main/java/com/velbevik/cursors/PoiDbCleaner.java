/*
 * Merges the user-made content of a downloaded poi database (a file named like poi_db_<x>_5) into
 * the main database reached through MtripDao, then moves the guide's pictures and deletes the
 * downloaded file. cleanDatabase runs the steps in a fixed order. It first strips template trips
 * from the poi database, then copies attractions into ZPOI, followed by reviews, trips, visits and
 * POI visits, and afterwards rewrites ZPOI links and the favorite, visited and used-in-trip flags
 * in the main database. copyRows and copyVisits share one ContentValues buffer and the copyFailed
 * flag, which a failed row or table sets. The poi database file is removed only when copyFailed
 * stayed false and nothing before the delete threw.
 */
package com.velbevik.cursors;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseHandle;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.PoiRating;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.io.File;

/**
 * Utility class that moves the user data of a downloaded poi database into
 * the main database, moves the guide pictures and then deletes the
 * downloaded database, unless some of its data failed to copy.
 */
public final class PoiDbCleaner {

    // used to keep generic database entries
    private final ContentValues values = new ContentValues();

    /**
     * Main database that receives the copied rows; the flag updates, the ZPOIVISIT relinking and
     * the ratings also run against it.
     */
    private final MtripDao tripDao;

    /**
     * Downloaded poi database being read. closeDatabase sets it to null, so nothing may use it
     * after that call.
     */
    private DatabaseHandle db;

    // set when a row or a whole table failed to copy; the poi database is then kept
    private boolean copyFailed;

    // private constructor
    private PoiDbCleaner(Context context, String dbName) {
        // Opens the downloaded database by its file name; the static caller closes it through
        // closeDatabase in its finally block.
        db = new DatabaseHandle(context, dbName);
        tripDao = MtripDao.getInstance(context);
    }

    /**
     * Does nothing unless the name has the poi prefix, ends in _5 and contains no "main". For
     * example, poi_db_oslo_5 is processed, while poi_db_oslo_4 and poi_db_main_5 return at once.
     * Exceptions thrown inside are logged, not passed to the caller.
     */
    public static void cleanDatabase(Context ctx, String databaseName) {

        PoiDbCleaner poiDbCleaner = null;
        try {

            // check if this is a database of poi type v5

            // poi databases start with name "poi_db_"
            if (!databaseName.startsWith("poi_db_")) {
                return;
            }
            // poi databases end with "_5"
            if (!databaseName.endsWith("_5")) {
                return;
            }
            // also, a database must NOT be the users main database
            if (databaseName.contains("main")) {
                return;
            }

            // From here on the finally block below is responsible for closing the poi database,
            // even when a later step throws.
            poiDbCleaner = new PoiDbCleaner(ctx, databaseName);

            // we delete the template trips with their visits and the
            // trip infos
            try {
                // The buffer is cleared because it is shared with the copy methods; only
                // ZUSEDINTRIP goes into it for the update below.
                poiDbCleaner.values.clear();
                // Visits must go first, because their subquery finds the template trips in ztrip,
                // and the next line removes those trips.
                poiDbCleaner.db.delete("ZVISIT", "ztrip in (select z_pk from ztrip where ZISTEMPLATE=1)", null);
                poiDbCleaner.db.delete("ztrip", "ZISTEMPLATE=1", null);
                poiDbCleaner.db.delete("ZTRIPINFO", null, null);
                // we also have to update zattractions contained
                // in these trips, except the ones still used by visits
                poiDbCleaner.values.put("ZUSEDINTRIP", 0);
                // Attractions still referenced by a remaining visit keep the flag. An attraction
                // used only by a deleted template visit is reset to 0, so the ZUSEDINTRIP value
                // later copied into ZPOI reflects non-template trips only.
                poiDbCleaner.db.update("ZATTRACTION", "ZUSEDINTRIP=1 and z_pk not in (select zattraction from ZVISIT)", poiDbCleaner.values);
            }
            catch (Throwable t) {
                // A failure in the template cleanup is only logged; it does not set copyFailed, so
                // on its own it never keeps the poi database.
                AppUtils.logException(t, false);
            }

            // then, we transfer all interesting data
            poiDbCleaner.copyRows(
                    "ZATTRACTION",
                    "ZPOI",
                    "left join zsubject on zsubject.z_pk=zattraction.zsubject",
                    new String[] {
                            "zattraction.ZALREADYSUGGESTED",
                            "zattraction.ZFAVORITE",
                            "zattraction.ZFEATURED",
                            "zattraction.ZIDMTRIP",
                            "zattraction.ZIDSHARE",
                            "zattraction.ZISPRIVATE",
                            "zattraction.ZMANUALLYDELETEDFROMTRIP",
                            "zattraction.ZUSEDINTRIP",
                            "zattraction.ZUSERID",
                            "zattraction.ZCATEGORY",
                            "zattraction.ZCITY",
                            "zattraction.ZCITYAREA",
                            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
                            "zattraction.ZVISITED",
                            "zattraction.ZCREATEDAT",
                            "zattraction.ZUSERRATING",
                            "zattraction.ZLATITUDE",
                            "zattraction.ZLONGITUDE",
                            "zattraction.ZSHAREDAT",
                            "zattraction.ZUPDATEDAT",
                            "zattraction.ZADDRESS",
                            "zattraction.ZEMAIL",
                            "zattraction.ZFAX",
                            "zattraction.ZHOMEPAGE",
                            "zattraction.ZHOUSENO",
                            "zattraction.ZIDLOCAL",
                            "zattraction.ZMUNICIPALITY",
                            "zattraction.ZNAME",
                            "zattraction.ZPHONE",
                            "zattraction.ZPICTURE",
                            "zattraction.ZSTREET",
                            "zattraction.ZZIP",
                            "zattraction.ZSINLAT",
                            "zattraction.ZSINLON",
                            "zattraction.ZCOSLAT",
                            "zattraction.ZCOSLON",
                            "zattraction.ZNAME" },
                    new String[] {
                            "ZALREADYSUGGESTED",
                            "ZFAVORITE",
                            "ZFEATURED",
                            "ZIDMTRIP",
                            "ZIDSHARE",
                            "ZISPRIVATE",
                            "ZMANUALLYDELETEDFROMTRIP",
                            "ZUSEDINTRIP",
                            "ZUSERID",
                            "ZCATEGORY",
                            "ZCITY",
                            "ZCITYAREA",
                            "ZSUBJECT",
                            "ZVISITED",
                            "ZCREATEDAT",
                            "ZUSERRATING",
                            "ZLATITUDE",
                            "ZLONGITUDE",
                            "ZSHAREDAT",
                            "ZUPDATEDAT",
                            "ZADDRESS",
                            "ZEMAIL",
                            "ZFAX",
                            "ZHOMEPAGE",
                            "ZHOUSENO",
                            "ZIDLOCAL",
                            "ZMUNICIPALITY",
                            "ZNAME",
                            "ZPHONE",
                            "ZPICTURE",
                            "ZSTREET",
                            "ZZIP",
                            "ZSINLAT",
                            "ZSINLON",
                            "ZCOSLAT",
                            "ZCOSLON",
                            "ZNAME_NFD" },
                    "ZATTRACTION.zidmtrip=0 and ZATTRACTION.zidshare is null AND ZATTRACTION.zname not like 'City Center'");

            // Insert user ratings
            poiDbCleaner.applyUserRatings("zidmtrip=0 AND zname not like 'City Center'");

            // Reviews carry their attraction's ZIDMTRIP into ZPOI and the attraction's share id
            // into ZPOIIDSHARE, which is why that share id needs an alias. For a review with no
            // attraction, the left join gives NULL, so both are left out. The trip copy after this
            // joins every trip with every zguide row whose zidmtrip is set, and that guide id is
            // stored in the trip's ZGUIDE column.
            poiDbCleaner
                    .copyRows(
                            "ZREVIEW",
                            "ZREVIEW",
                            "left join zattraction on zattraction.z_pk=zreview.ZATTRACTION",
                            new String[] {
                                    "ZREVIEW.ZALREADYSUGGESTED",
                                    "ZREVIEW.ZIDSHARE",
                                    "ZREVIEW.ZUSERID",
                                    "ZATTRACTION.ZIDMTRIP",
                                    "ZATTRACTION.ZIDSHARE as ZATTRACTION_ZIDSHARE",
                                    "ZREVIEW.ZCREATEDAT",
                                    "ZREVIEW.ZRATING",
                                    "ZREVIEW.ZSHAREDAT",
                                    "ZREVIEW.ZUPDATEDAT",
                                    "ZREVIEW.ZIDLOCAL",
                                    "ZREVIEW.ZLANGUAGE",
                                    "ZREVIEW.ZNAME", "ZREVIEW.ZTEXT" },
                            new String[] {
                                    "ZALREADYSUGGESTED",
                                    "ZIDSHARE",
                                    "ZUSERID",
                                    "ZPOI",
                                    "ZPOIIDSHARE",
                                    "ZCREATEDAT",
                                    "ZRATING",
                                    "ZSHAREDAT",
                                    "ZUPDATEDAT",
                                    "ZIDLOCAL",
                                    "ZLANGUAGE",
                                    "ZNAME",
                                    "ZTEXT" },
                            "ZREVIEW.zidmtrip=0 or ZREVIEW.zidmtrip is null");

            // we also transfer trips
            poiDbCleaner.copyRows(
                    "ztrip",
                    "ztrip",
                    "left join zguide on zguide.zidmtrip not null ",
                    new String[] {
                            "ztrip.ZCURRENTDAYNUMBER",
                            "ztrip.ZCURRENTPERIOD",
                            "ztrip.ZDURATION",
                            "ztrip.ZENDONAFTERNOON",
                            "ztrip.ZIDSHARE",
                            "ztrip.ZISACTIVE",
                            "ztrip.ZISMAIN",

                            "ztrip.ZSHAREINCLUDENOTES",
                            "ztrip.ZSHAREINCLUDEPICTURES",
                            "ztrip.ZSHOULDPUBLISH",
                            "ztrip.ZSHOULDSHARE",
                            "ztrip.ZSTARTONMORNING",
                            "ztrip.ZUSERID",
                            "ztrip.ZCREATEDAT",
                            "ztrip.ZENDDATE",
                            "ztrip.ZSHAREDAT",
                            "ztrip.ZSTARTDATE",
                            "ztrip.ZUPDATEDAT",
                            "ztrip.ZIDLOCAL",
                            "ztrip.ZNAME",
                            "ztrip.ZWEBPAGE",
                            "ZGUIDE.ZIDMTRIP" },
                    new String[] {
                            "ZCURRENTDAYNUMBER",
                            "ZCURRENTPERIOD",
                            "ZDURATION",
                            "ZENDONAFTERNOON",
                            "ZIDSHARE",
                            "ZISACTIVE",
                            "ZISMAIN",
                            "ZSHAREINCLUDENOTES",
                            "ZSHAREINCLUDEPICTURES",
                            "ZSHOULDPUBLISH",
                            "ZSHOULDSHARE",
                            "ZSTARTONMORNING",
                            "ZUSERID",
                            "ZCREATEDAT",
                            "ZENDDATE",
                            "ZSHAREDAT",
                            "ZSTARTDATE",
                            "ZUPDATEDAT",
                            "ZIDLOCAL",
                            "ZNAME",
                            "ZWEBPAGE",
                            "ZGUIDE" },
                    "(ztrip.zidshare<1 or ztrip.zidshare is null ) and (ztrip.ZISTEMPLATE=0 or ztrip.ZISTEMPLATE is null)");

            // we also copy all the visits
            poiDbCleaner
                    .copyVisits(
                            "zvisit",
                            "zvisit",
                            "left join zattraction on zattraction.z_pk=zvisit.ZATTRACTION left join ztrip on ztrip.z_pk=zvisit.ztrip ",
                            new String[] {
                                    "zvisit.ZDAYNUMBER",
                                    "zvisit.ZORDERINPERIOD",
                                    "zvisit.ZVISIT_DURATION",
                                    "ZATTRACTION.zidmtrip",
                                    "ZATTRACTION.zidlocal",
                                    "ZATTRACTION.zidshare",
                                    "zvisit.ZPERIODTYPE",
                                    "zvisit.ZCREATEDAT",
                                    "zvisit.ZUPDATEDAT",
                                    "zvisit.ZCOMMENTS",
                                    "zvisit.ZRESERVATION_CODE",
                                    "zvisit.ZSTART_TIME",
                                    "zvisit.ZTYPE_OF_ROOM",
                                    "ztrip.zidshare as ztrip_zidshare",
                                    "ztrip.zidlocal  as ztrip_zidlocal" },
                            new String[] {
                                    "ZDAYNUMBER",
                                    "ZORDERINPERIOD",
                                    "ZVISIT_DURATION",
                                    "ZPOI",
                                    "ZPOIIDLOCAL",
                                    "ZPOIIDSHARE",
                                    "ZPERIODTYPE",
                                    "ZCREATEDAT",
                                    "ZUPDATEDAT",
                                    "ZCOMMENTS",
                                    "ZRESERVATION_CODE",
                                    "ZSTART_TIME",
                                    "ZTYPE_OF_ROOM",
                                    "ztrip.zidshare as ztrip_zidshare",
                                    "ztrip.zidlocal  as ztrip_zidlocal" });

            // we aslo copy all POI visits
            if (poiDbCleaner
                    .copyRows(
                            "ZPOIVISIT",
                            "ZPOIVISIT",
                            "left join zattraction on zattraction.z_pk=ZPOIVISIT.ZATTRACTION ",
                            new String[] {
                                    "ZPOIVISIT.ZIDSHARE",
                                    "ZPOIVISIT.ZUSERID",
                                    "ZPOIVISIT.ZVISITED",

                                    "ZATTRACTION.ZIDMTRIP",
                                    "ZPOIVISIT.ZTRIP",
                                    "ZPOIVISIT.ZCREATEDAT",
                                    "ZPOIVISIT.ZDATE",
                                    "ZPOIVISIT.ZSHAREDAT",
                                    "ZPOIVISIT.ZUPDATEDAT",
                                    "ZPOIVISIT.ZIDLOCAL" },
                            new String[] {
                                    "ZIDSHARE",
                                    "ZUSERID",
                                    "ZVISITED",
                                    "ZPOI",
                                    "ZTRIP",

                                    "ZCREATEDAT",
                                    "ZDATE",
                                    "ZSHAREDAT",
                                    "ZUPDATEDAT",
                                    "ZIDLOCAL" },
                            "ZPOIVISIT.ZIDSHARE=0 or ZPOIVISIT.ZIDSHARE is null") > 0) {

                // must update ZPOI properly
                Cursor c = null;
                // Runs only when at least one POI visit was inserted; a result of 0 or -1 skips
                // the relinking. The query repeats the copy's filter, so it walks the same source
                // rows that were just copied.
                try {
                    c = poiDbCleaner.db.query("ZPOIVISIT",
                            "left join zattraction on zattraction.z_pk=zpoivisit.zattraction",
                            new String[] { "zattraction.zidmtrip" },
                            "ZPOIVISIT.ZIDSHARE=0 or ZPOIVISIT.ZIDSHARE is null", null, null);
                    // Each row runs an UPDATE over the ZPOIVISIT rows in the main database that
                    // still hold that attraction's ZIDMTRIP as zpoi.
                    while (c != null && c.moveToNext()) {
                        // Despite its name, this holds the attraction's ZIDMTRIP, the value
                        // copyRows stored in the zpoi column of the new POI visits.
                        int zattraction = c.getInt(0);

                        // Example: if the value is 731 and a ZPOI row with zidmtrip 731 has z_pk
                        // 5, every main-database POI visit with zpoi=731 becomes zpoi=5. If no
                        // ZPOI row matches, the subquery yields NULL and those visits get a NULL
                        // zpoi.
                        poiDbCleaner.tripDao.execSql(
                                "update ZPOIVISIT set zpoi=(select z_pk from zpoi where zpoi.zidmtrip="
                                        + zattraction + ") where zpoi=" + zattraction);
                    }
                }
                catch (Throwable t) {
                    // Failures in the relinking are logged but do not set copyFailed.
                    AppUtils.logException(t, false);
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            // we must set the zfavorite flag in ZPOI correctly
            Cursor c = null;
            try {
                // One row comes back with three comma-separated lists over the favorite
                // attractions that have some id: integer ZIDMTRIP values, integer share ids, and
                // quoted ZIDLOCAL values with inner quotes doubled. group_concat skips NULLs, so
                // an attraction lacking one kind of id is simply absent from that list.
                c = poiDbCleaner.db.rawQuery(
                        "select group_concat(cast(zidmtrip as integer),\",\") ,group_concat(cast(zidshare as integer),\",\"),group_concat(\"'\"||  replace(zidlocal,'''','''''')||\"'\",\",\")  from zattraction where zfavorite=1 "
                                + "and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", null);
                if (c != null && c.moveToFirst()) {

                    // The WHERE part gets one condition per non-blank list, and AND binds tighter
                    // than OR, so each pair stays grouped. Example: favorites with ZIDMTRIP 12 and
                    // 40 and ZIDLOCAL a'b give zidmtrip>0 and zidmtrip in (12,40) or
                    // ifnull(zidlocal,'')!='' and zidlocal in ('a''b').
                    String s = "update zpoi set zfavorite=1 where ";

                    // Counts the conditions added, so the " or " joiner is put in only before the
                    // second and third ones.
                    int cnt = 0;
                    if (!CommonUtils.isBlank(c.getString(0))) {
                        cnt++;
                        s += " zidmtrip>0 and zidmtrip in (" + c.getString(0) + ") ";

                    }
                    if (!CommonUtils.isBlank(c.getString(1))) {
                        cnt++;
                        if (cnt > 1) {
                            s += " or ";
                        }
                        s += " zidshare>0 and zidshare in (" + c.getString(1) + ") ";
                    }
                    if (!CommonUtils.isBlank(c.getString(2))) {
                        cnt++;
                        if (cnt > 1) {
                            s += " or ";
                        }
                        s += " ifnull(zidlocal,'')!='' and zidlocal in (" + c.getString(2) + ") ";
                    }
                    // With no list filled there is no condition, so the incomplete statement
                    // ending in "where" is never run.
                    if (cnt > 0) {
                        poiDbCleaner.tripDao.execSql(s);

                    }

                }
            }
            catch (Exception ex) {
                // Logged only; copyFailed stays unchanged and the visited pass still runs.
                AppUtils.logException(ex, false);
            }
            finally {
                AppUtils.closeCursor(c);
            }

            // also set the visisted flag in ZPOI correctly
            c = null;
            try {
                // Same three-list query as the favorite pass, filtered on zvisited=1 instead, and
                // it builds the matching update of zpoi.zvisited in the main database.
                c = poiDbCleaner.db.rawQuery(
                        "select group_concat(cast(zidmtrip as integer),\",\") ,group_concat(cast(zidshare as integer),\",\"),group_concat(\"'\"||  replace(zidlocal,'''','''''')||\"'\",\",\")  from zattraction where zvisited=1 "
                                + "and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", null);
                if (c != null && c.moveToFirst()) {

                    String s = "update zpoi set zvisited=1 where ";
                    int cnt = 0;
                    if (!CommonUtils.isBlank(c.getString(0))) {
                        cnt++;
                        s += " zidmtrip>0 and zidmtrip in (" + c.getString(0) + ") ";

                    }
                    if (!CommonUtils.isBlank(c.getString(1))) {
                        cnt++;
                        if (cnt > 1) {
                            s += " or ";
                        }
                        s += " zidshare>0 and zidshare in (" + c.getString(1) + ") ";
                    }
                    if (!CommonUtils.isBlank(c.getString(2))) {
                        cnt++;
                        if (cnt > 1) {
                            s += " or ";
                        }
                        s += " ifnull(zidlocal,'')!='' and zidlocal in (" + c.getString(2) + ") ";
                    }
                    if (cnt > 0) {
                        poiDbCleaner.tripDao.execSql(s);

                    }

                }
            }
            catch (Exception ex) {
                AppUtils.logException(ex, false);
            }
            finally {
                AppUtils.closeCursor(c);
            }

            // also set poi.zusedintrip flag
            poiDbCleaner.tripDao.execSql("update zpoi set ZUSEDINTRIP=1 where " +
                    "zidmtrip>0 and zidmtrip in (select zpoi from zvisit) or " +
                    "zidshare>0 and zidshare in (select zpoiidshare from zvisit) " +
                    "or ifnull(zidlocal,'')!='' and zidlocal in (select zpoiidlocal from zvisit) ");

            // we also move the pictures of the guide into the pictures folder
            File grabAndGoPics = new File(StoragePaths.getInstance(ctx).getPicturesPathFor(poiDbCleaner.readGuideSku()));
            // The source folder is named by the guide's sku from readGuideSku. If the copy throws,
            // control jumps to the outer catch, so the source folder and the poi database file are
            // both kept.
            CommonUtils.copyDirectory(grabAndGoPics,
                    new File(StoragePaths.getInstance(ctx).getPicturesPath()));
            // The source folder is removed only after copyDirectory has returned without throwing.
            CommonUtils.deleteRecursively(grabAndGoPics);

            // we delete the created database only when all the information
            // needed has been copied
            if (!poiDbCleaner.copyFailed) {
                // Deletes the file at the db parent path joined with the exact database name; the
                // database handle is still open here and is closed afterwards in the finally
                // block.
                new File(StoragePaths.getInstance(ctx).getDbParentPath() + "/" + databaseName).delete();
            }
        }
        catch (Exception ex) {
            // An exception thrown before the delete skips it, so the poi database file stays on
            // disk.
            AppUtils.logException(ex, false);
        }
        finally {
            // Null when a name check returned early or the constructor threw, in which case
            // nothing was opened.
            if (poiDbCleaner != null) {
                poiDbCleaner.closeDatabase();
            }
        }

    }

    /**
     * Reads the sku of the first zguide row. It returns null when the table is empty or the query
     * throws, and closes the cursor in every case.
     */
    private String readGuideSku() {
        String ret = null;
        Cursor c = null;
        try {
            c = db.rawQuery("select zsku from zguide limit 1", null);
            if (c != null && c.moveToFirst()) {
                ret = c.getString(0);
                return ret;
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
        finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    // closes the database. Should be called when finished
    // processing the trips
    private void closeDatabase() {
        if (db != null) {
            db.close();
        }
        // Setting the handle to null makes a second call do nothing.
        db = null;
    }

    // copies the matching rows of the poi database into the main database,
    // rows that fail are skipped and mark the copy as failed
    private int copyRows(String table1Name, String table2Name, String joinClause,
            String[] fromColumns, String[] toColumns, String whereClause) {
        // Returns the number of inserted rows, or -1 when the column arrays differ in length or
        // the query fails. A length mismatch returns before any query and does not set copyFailed.
        Cursor c = null;
        int transfered = 0;
        try {
            if (fromColumns.length != toColumns.length) {
                return -1;
            }
            // fromColumns[i] is written into toColumns[i], so both arrays must list their columns
            // in the same order.
            c = db.query(table1Name, joinClause, fromColumns, whereClause, null, null);
            while (c != null && c.moveToNext()) {
                try {
                    values.clear();
                    for (int i = 0; i < fromColumns.length; i++) {
                        // The caller's array is rewritten in place on the first row, and later
                        // rows find bare names that stay unchanged. Example: "ZSUBJECT.ZIDMTRIP as
                        // ZSUBJECT_ZIDMTRIP" becomes "ZIDMTRIP as ZSUBJECT_ZIDMTRIP", then
                        // "ZSUBJECT_ZIDMTRIP", which fills ZSUBJECT.
                        int position = fromColumns[i].lastIndexOf('.');
                        if (position != -1) {
                            fromColumns[i] = fromColumns[i].substring(position + 1);
                        }
                        int alias = fromColumns[i].lastIndexOf(" as ");
                        if (alias != -1) {
                            fromColumns[i] = fromColumns[i].substring(alias + 4);
                        }
                        // Source columns are looked up by their bare upper-cased name, so the loop
                        // above has already cut any "table." prefix. When two joined tables share
                        // a column name, one of them is given an alias with " as ", and the alias
                        // is then used as its name.
                        int ix = c.getColumnIndex(fromColumns[i].toUpperCase());
                        // A source column listed twice is read twice. Both "zattraction.ZNAME"
                        // entries resolve to ZNAME, so the same name goes into ZNAME and
                        // ZNAME_NFD.
                        switch (c.getType(ix)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            break; // Ignore BLOBs
                        case Cursor.FIELD_TYPE_INTEGER:
                            values.put(toColumns[i], c.getLong(ix));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values.put(toColumns[i], c.getDouble(ix));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            values.put(toColumns[i], c.getString(ix));
                            break;
                        // NULL values end up here and, like BLOBs, are left out of the values, so
                        // that column is not given in the insert.
                        default:
                            break;
                        }
                    }

                    // Rows are inserted one by one with no transaction. If the whole copy fails
                    // midway, the rows already inserted stay in the main database. A failure on a
                    // single row (an insert answering -1 included) is logged and skipped, it is
                    // not counted in the returned total, and it keeps the poi database.
                    if (tripDao.insert(table2Name, values) == -1) {
                        throw new IllegalStateException("insert into " + table2Name + " failed");
                    }

                    // Counted only after the insert succeeded.
                    transfered++;
                }
                catch (Throwable t) {
                    // Marks the whole copy as failed but moves on to the next row.
                    copyFailed = true;
                    AppUtils.logException(t, false);
                }
            }
            return transfered;
        }
        catch (Throwable t) {
            // Reached when the query or the cursor walk fails outside a single row's handling.
            copyFailed = true;
            AppUtils.logException(t, false);
            return -1;
        }
        finally {
            if (c != null) {
                c.close();
            }
            values.clear();
        }
    }

    /**
     * Saves a rating, keyed by z_pk, for every main-database ZPOI row matching whereClause whose
     * ZUSERRATING is above 0; rows at 0 or below are skipped. This covers all matching rows, not
     * only those just copied. A failure is logged and returns false, but the caller does not use
     * the result and copyFailed is not touched.
     */
    private boolean applyUserRatings(String whereClause) {
        Cursor c = null;
        try {
            c = tripDao.query("ZPOI", new String[] { "ZUSERRATING",
                    "z_pk" }, whereClause, null, null);
            while (c != null && c.moveToNext()) {
                int userRating = c.getInt(0);
                if (userRating > 0) {
                    int poiId = c.getInt(1);
                    PoiRating.saveRating(tripDao, poiId, userRating);
                }
            }
        }
        catch (Throwable ex) {
            AppUtils.logException(ex, false);
            return false;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return true;

    }

    /**
     * Copies every visit of the poi database, with no filter, and links each one to the
     * main-database trip found by share id or else by ZIDLOCAL. Returns the number of visits
     * written, or -1 after a failure.
     */
    private int copyVisits(String table1Name, String table2Name, String joinClause,
            String[] fromColumns, String[] toColumns) {
        Cursor c = null;
        int transfered = 0;
        try {
            // The aliased ztrip_zidshare and ztrip_zidlocal columns serve only the trip lookup
            // below and are never written to the main database.
            c = db.query(table1Name, joinClause, fromColumns, null, null, null);
            while (c != null && c.moveToNext()) {
                // must get corresponding ztrip.zidshare or ztrip.zidlocal
                int ztrip = tripDao.findPkByShareIdBound(c.getInt(c.getColumnIndex("ztrip_zidshare")),
                        "ztrip");

                // match by idlocal if not matched by share id
                if (ztrip <= 0) {
                    // Fallback match on the trip's ZIDLOCAL, with inner quotes doubled.
                    // String.valueOf turns a null ZIDLOCAL into the text null, so such a visit is
                    // looked up as ZIDLOCAL='null'.
                    ztrip = tripDao.findPrimaryKey(
                            "ZIDLOCAL='"
                                    + String.valueOf(c.getString(c.getColumnIndex("ztrip_zidlocal"))).replace("'", "''") + "'",
                            "ztrip");
                    // An unmatched visit is dropped silently: it is not counted and does not set
                    // copyFailed.
                    if (ztrip <= 0) {
                        // no matching trip: skip the visit
                        continue;
                    }
                }

                // The buffer is cleared per visit so no value from the previous row is carried
                // into this one.
                values.clear();
                for (int i = 0; i < fromColumns.length; i++) {
                    int position = fromColumns[i].lastIndexOf('.');
                    if (position != -1) {
                        fromColumns[i] = fromColumns[i].substring(position + 1);
                    }
                    // skip the 'as' columns
                    if (fromColumns[i].lastIndexOf(" as ") != -1) {
                        // Both alias entries sit at the same index in both arrays, so skipping
                        // them also skips their toColumns entries, which are not real column
                        // names.
                        continue;
                    }
                    // Example: "ZATTRACTION.zidmtrip" is cut to "zidmtrip", looked up as ZIDMTRIP
                    // and stored as ZPOI. The ZUSEDINTRIP update later compares these zvisit.zpoi
                    // values with zpoi.zidmtrip.
                    int ix = c.getColumnIndex(fromColumns[i].toUpperCase());
                    switch (c.getType(ix)) {
                    case Cursor.FIELD_TYPE_BLOB:
                        break; // Ignore BLOBs
                    case Cursor.FIELD_TYPE_INTEGER:
                        values.put(toColumns[i], c.getLong(ix));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values.put(toColumns[i], c.getDouble(ix));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        values.put(toColumns[i], c.getString(ix));
                        break;
                    default:
                        break;
                    }
                }
                // link the visit to the matched trip
                values.put("ztrip", ztrip);

                // Visits go through save while the other tables go through insert. There is no
                // per-row catch here, so one failing visit ends the loop, keeps the poi database
                // and the method returns -1.
                tripDao.insertOrReplace(table2Name, values);

                // Visits skipped for lack of a matching trip never reach this count.
                transfered++;
            }
            return transfered;
        }
        catch (Throwable t) {
            // Sets copyFailed so the poi database file is kept for a later attempt.
            copyFailed = true;
            AppUtils.logException(t, false);
            return -1;
        }
        finally {
            if (c != null) {
                c.close();
            }
            values.clear();
        }

    }
}
