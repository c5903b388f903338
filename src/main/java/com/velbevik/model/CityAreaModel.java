/*
 * Builds raw SQL over the guide database from shared fragments. LANGUAGE_JOINS picks the display
 * language, SUBJECT_COLUMNS and SUBJECT_FROM give every subject query the same column set, and
 * querySubjectRows wraps a caller's extra condition in the selected-guide, active and ordering
 * clauses. List methods return open cursors, or null after a logged failure, and the caller must
 * close them. Single-row lookups close their own cursor and map the row through toModel or
 * toActivity. Ids are concatenated into the SQL as ints, while findIdByType binds its type as a
 * parameter and the filter form of querySubjects quotes its own values.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.detail.MarkerInfo;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * The subjects (POI lists: sights, restaurants, tours, coupons…) and city areas of the selected
 * guide, and the guide home items. As a list entry it is a SearchItem: id is the subject or city
 * area id, label its name in the user's language, detail its symbol.
 * <p>
 * Subject cursors carry ZIDMTRIP (= _id), ZSUBJECT_TRANSLATION, ZSYMBOL, ZA_MAINCOLOR, ZTYPE,
 * ZIS_SELECTED_BY_USER, ZPOSITION, ZSHOW_ON_MAP and ZAGEOFENCEACTIVE, in the guide's order.
 */
public class CityAreaModel extends SearchItem {

    /** Symbol (icon glyph) of the subject or area. */
    public String icon;
    /** Subject type: "tour", "event", "coupon", "accommodation"… */
    public String type;
    /** Colour of the subject, "#RRGGBB". */
    public String color;
    /** True for the main city area of the guide. */
    public boolean isDefault;

    /** Subjects whose POIs are dated (events, coupons) get a date filter. */
    public boolean showsDatePicker() {
        // Case-insensitive; a null type gives false.
        return "event".equalsIgnoreCase(type) || "coupon".equalsIgnoreCase(type);
    }

    /**
     * Joins the guide's default language as LANGUAGEDEFAULT, then joins LANGUAGE. LANGUAGE is the
     * rows marked ZUSERLANGUAGE = 1 when a user language shares a code with one of the guide's
     * configured languages, otherwise the default language row. Translation joins then match on
     * LANGUAGE.ZCODE.
     */
    private static final String LANGUAGE_JOINS = " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
            + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

    /**
     * _id duplicates ZIDMTRIP for cursor adapters. The name falls back from the translation to the
     * base name to an empty string, and flags default to 0. ZHAS_SORTKEYS is 1 when the subject or
     * the guide has a sort key configuration.
     */
    private static final String SUBJECT_COLUMNS = " zsubject.ZIDMTRIP AS _id, zsubject.ZIDMTRIP AS ZIDMTRIP,"
            + " coalesce(SUBJECTTRANSLATION.ZNAME, zsubject.ZNAME, '') AS ZSUBJECT_TRANSLATION,"
            + " zsubject.ZSYMBOL AS ZSYMBOL, zsubject.ZCOLOR AS ZA_MAINCOLOR, zsubject.ZTYPE AS ZTYPE,"
            + " ifnull(zsubject.ZISSELECTEDBYUSER,0) AS ZIS_SELECTED_BY_USER, ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION,"
            + " ifnull(ZSUBJECTCONFITEM.ZSHOW_ON_MAP,0) AS ZSHOW_ON_MAP, ifnull(zsubject.ZAGEOFENCEACTIVE,0) AS ZAGEOFENCEACTIVE,"
            + " CASE WHEN ifnull(zsubject.ZSORTKEYCONF,0)>0 OR ifnull(zguide.ZSORTKEYCONF,0)>0 THEN 1 ELSE 0 END AS ZHAS_SORTKEYS ";

    /** Read by toActivity only, so only getBySubject's single row computes it. */
    private static final String PASS_TOUR_COLUMN = ","
            // A tour tagged with the active city pass (ancillary 4 or 55, as the pass/tour list reads it) visits one of its places
            + " CASE WHEN EXISTS (SELECT 1 FROM zpoi PASSTOUR JOIN zsubject TOURSUBJECT ON TOURSUBJECT.zidmtrip=PASSTOUR.zsubject AND TOURSUBJECT.ztype='tour'"
            + " JOIN zmodeltag PASSTAG ON PASSTAG.zmodelid=PASSTOUR.zidmtrip AND PASSTAG.zmodeltype='poi'"
            + " JOIN zpoirelation ON zpoirelation.zfrompoi=PASSTOUR.zidmtrip JOIN zpoi VISITED ON VISITED.zidmtrip=zpoirelation.ztopoi"
            + " WHERE PASSTOUR.zisactive=1 AND VISITED.zisactive=1 AND VISITED.zsubject=zsubject.zidmtrip AND PASSTAG.ztag=(SELECT CASE WHEN zancillary.zidmtrip=4 THEN 69"
            + " WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE zancillary.zidmtrip IN (4,55) AND zancillary.zisactive=1 LIMIT 1))"
            + " THEN 1 ELSE 0 END AS ZHAS_PASSTOUR ";

    /**
     * The left joins can yield several rows per subject, one per configuration item or translation
     * match, which is why the subject queries group by ZIDMTRIP or take LIMIT 1.
     */
    private static final String SUBJECT_FROM = " FROM zsubject "
            + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " + LANGUAGE_JOINS
            + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip");

    /** Subjects listed to the user: the technical ones (advertising, free text…) are left out. */
    private static final String LISTED = " AND ifnull(zsubject.ztype,'') NOT IN ('advertising','free_text','activity') ";

    /** The POIs of a subject in the selected guide's cities. */
    private static final String HAS_POIS = " AND EXISTS (SELECT 1 FROM zcity CITY LEFT JOIN zpoi ON zpoi.zcity=CITY.zidmtrip"
            + " WHERE CITY.zguide=zguide.zidmtrip AND zpoi.zsubject=zsubject.zidmtrip AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0)!=1) ";

    /**
     * condition is appended as written after the fixed WHERE, so it must start with AND or be
     * empty; exceptions reach the caller.
     */
    private static Cursor querySubjectRows(Database db, String condition) {
        return db.rawQuery("SELECT" + SUBJECT_COLUMNS + SUBJECT_FROM
                + " WHERE zguide.zisselected=1 AND zsubject.zisactive=1 " + condition
                + " GROUP BY zsubject.ZIDMTRIP ORDER BY ZSUBJECTCONFITEM.ZPOSITION", null);
    }

    /**
     * Any failure is logged and turned into a null cursor, so every list method built on this can
     * return null.
     */
    private static Cursor safeSubjectRows(Database db, String condition) {
        try {
            return querySubjectRows(db, condition);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    private static SubjectInfo toActivity(Cursor c) {
        SubjectInfo activity = new SubjectInfo();
        // Columns are looked up by name, so the cursor's column order does not matter.
        activity.code = c.getInt(c.getColumnIndex("ZIDMTRIP"));
        activity.title = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
        activity.note = c.getString(c.getColumnIndex("ZSYMBOL"));
        activity.type = c.getString(c.getColumnIndex("ZTYPE"));
        activity.rank = AppUtils.parseColor(c.getString(c.getColumnIndex("ZA_MAINCOLOR")));
        // hidden is true unless ZSHOW_ON_MAP is exactly 1; count holds the configured position and
        // rank holds the parsed colour.
        activity.hidden = c.getInt(c.getColumnIndex("ZSHOW_ON_MAP")) != 1;
        activity.pinned = c.getInt(c.getColumnIndex("ZIS_SELECTED_BY_USER")) == 1;
        activity.count = c.getInt(c.getColumnIndex("ZPOSITION"));
        activity.enabled = c.getInt(c.getColumnIndex("ZHAS_SORTKEYS")) == 1;
        activity.urgent = c.getInt(c.getColumnIndex("ZHAS_PASSTOUR")) == 1;
        return activity;
    }

    private static CityAreaModel toModel(Cursor c) {
        CityAreaModel model = new CityAreaModel();
        model.id = c.getInt(c.getColumnIndex("ZIDMTRIP"));
        model.label = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
        model.icon = c.getString(c.getColumnIndex("ZSYMBOL"));
        // detail repeats the symbol, and color keeps the raw string unparsed.
        model.detail = model.icon;
        model.type = c.getString(c.getColumnIndex("ZTYPE"));
        model.color = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
        return model;
    }

    // ---- one subject ----

    /** The subject as an SubjectInfo (code, title, note = symbol, rank = colour, type); never null. */
    public static SubjectInfo findActivity(MtripDao db, int subjectId) {
        // Delegates to getBySubject, as loadCityArea, loadCityInfo and loadCurrentTrip also do.
        return getBySubject(db, subjectId);
    }

    /** The subject as an SubjectInfo; an unknown subject gives an empty one with that code. */
    public static SubjectInfo getBySubject(Database db, int subjectId) {
        Cursor c = null;
        try {
            // Unlike the list queries, this requires neither the selected guide nor an active
            // subject. ORDER BY zguide.zisselected DESC makes a selected guide's row win when
            // there are several.
            c = db.rawQuery("SELECT" + SUBJECT_COLUMNS + PASS_TOUR_COLUMN + SUBJECT_FROM + " WHERE zsubject.ZIDMTRIP=" + subjectId
                    + " ORDER BY zguide.zisselected DESC LIMIT 1", null);
            if (c != null && c.moveToFirst()) {
                return toActivity(c);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        // Reached on a missing row or a failure; only code is set on the returned SubjectInfo
        // here.
        SubjectInfo empty = new SubjectInfo();
        empty.code = subjectId;
        return empty;
    }

    /** The subject of the POI (primary key) as an SubjectInfo. */
    public static SubjectInfo loadActivity(MtripDao db, int poiPk) {
        // Stays -1 when the POI primary key matches no row or the query fails, and getBySubject
        // then answers for subject -1.
        int subjectId = -1;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT ZSUBJECT FROM ZPOI WHERE Z_PK=" + poiPk, null);
            if (c != null && c.moveToFirst()) {
                subjectId = c.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return getBySubject(db, subjectId);
    }

    /** The subject shown by a browse screen. */
    public static SubjectInfo loadCityArea(MtripDao db, int subjectId) {
        return getBySubject(db, subjectId);
    }

    public static SubjectInfo loadCityInfo(MtripDao db, int subjectId) {
        return getBySubject(db, subjectId);
    }

    public static SubjectInfo loadCurrentTrip(MtripDao db, int subjectId) {
        return getBySubject(db, subjectId);
    }

    /** The subject as a list entry; never null. */
    public static CityAreaModel findById(MtripDao db, int subjectId) {
        Cursor c = null;
        try {
            // Same lookup as getBySubject, without the pass-tour column, mapped through toModel.
            c = db.rawQuery("SELECT" + SUBJECT_COLUMNS + SUBJECT_FROM + " WHERE zsubject.ZIDMTRIP=" + subjectId
                    + " ORDER BY zguide.zisselected DESC LIMIT 1", null);
            if (c != null && c.moveToFirst()) {
                return toModel(c);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        // On a miss the entry carries only the id.
        CityAreaModel empty = new CityAreaModel();
        empty.id = subjectId;
        return empty;
    }

    /** The subject as a search item, or null when the guide has no such subject. */
    public static SearchItem findBySubject(int subjectId, Database db) {
        Cursor c = null;
        try {
            // Unlike findById, this requires the selected guide and an active subject, and a miss
            // gives null rather than an empty entry.
            c = querySubjectRows(db, " AND zsubject.ZIDMTRIP=" + subjectId);
            if (c != null && c.moveToFirst()) {
                return toModel(c);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    /** The id of the guide's active subject of that type, -1 when there is none. */
    public static Integer findIdByType(MtripDao db, String type) {
        Cursor c = null;
        try {
            // The type is bound as a parameter, and the first subject of that type in configured
            // order wins. There is no catch, so query errors reach the caller, though the cursor
            // is still closed.
            c = db.rawQuery("SELECT zsubject.ZIDMTRIP" + SUBJECT_FROM + " WHERE zguide.zisselected=1 AND zsubject.zisactive=1"
                    + " AND zsubject.ztype=? ORDER BY ZSUBJECTCONFITEM.ZPOSITION LIMIT 1", new String[]{type});
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            AppUtils.closeCursor(c);
        }
        return -1;
    }

    /** True when the subject has active POIs in the selected guide. */
    public static boolean hasCityAreaData(MtripDao db, int subjectId) {
        Cursor c = null;
        try {
            // The left joins act as inner ones here because the WHERE tests zpoi columns; any
            // single matching POI makes the answer true.
            c = db.rawQuery("SELECT zpoi.Z_PK FROM zguide LEFT JOIN zcity CITY ON CITY.zguide=zguide.zidmtrip"
                    + " LEFT JOIN zpoi ON zpoi.zcity=CITY.zidmtrip WHERE zguide.zisselected=1 AND zpoi.zsubject=" + subjectId
                    + " AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0)!=1 LIMIT 1", null);
            // True as soon as one row exists; query errors propagate, and finally still closes the
            // cursor.
            return c != null && c.moveToFirst();
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    /**
     * The key of the default sort order of the subject ("popularityRank", "trip_dates"…), from
     * the subject's sort configuration or else the guide's.
     */
    public static String getDefaultDisplayType(MtripDao db, int subjectId) {
        Cursor c = null;
        try {
            // The subject's sort configuration wins when its id is positive, else the guide's
            // applies. Only the configuration item marked ZDEFAULTKEY = 1 counts, and items
            // without a key are skipped.
            c = db.rawQuery("SELECT zsortkey.zsortkey FROM zguide"
                    + " LEFT JOIN zsubject ON zsubject.ZIDMTRIP=" + subjectId
                    + " LEFT JOIN ZSORTKEYCONFITEM ON ZSORTKEYCONFITEM.ZDEFAULTKEY=1 AND ZSORTKEYCONFITEM.ZSORTKEYCONF="
                    + " CASE WHEN ifnull(zsubject.ZSORTKEYCONF,0)>0 THEN zsubject.ZSORTKEYCONF ELSE zguide.ZSORTKEYCONF END"
                    + " LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.ZSORTKEY"
                    + " WHERE zguide.zisselected=1 AND ifnull(zsortkey.zsortkey,'')!='' LIMIT 1", null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        // An empty string rather than null when no default key is configured or the query fails.
        return "";
    }

    // ---- subject lists ----

    /** The subjects listed to the user that have POIs; the mode is the caller's. */
    public static Cursor querySubjects(MtripDao db, int mode) {
        // Same rows as querySelectableSubjects and getGeofenceSubjects: listed types with active,
        // visible POIs.
        return safeSubjectRows(db, LISTED + HAS_POIS);
    }

    public static Cursor getSubjects(MtripDao db, int mode) {
        return querySubjects(db, mode);
    }

    /** The listed subjects; with withEmpty also those without POIs. */
    public static Cursor querySubjects(MtripDao db, boolean withEmpty) {
        // withEmpty drops the POI requirement; technical types stay excluded either way.
        return safeSubjectRows(db, LISTED + (withEmpty ? "" : HAS_POIS));
    }

    /**
     * The listed subjects, restricted to the given comma list of subject ids or types when one is
     * given.
     */
    public static Cursor querySubjects(MtripDao db, String filter) {
        String condition = LISTED + HAS_POIS;
        // A null or blank filter leaves the listed subjects with POIs unfiltered.
        if (filter != null && filter.trim().length() > 0) {
            String f = filter.trim();
            // A list of signed integers such as "12, 7" becomes an id filter taken into the SQL as
            // written, since the pattern allows only digits, minus signs, commas and spaces.
            if (f.matches("-?\\d+(\\s*,\\s*-?\\d+)*")) {
                condition += " AND zsubject.ZIDMTRIP IN (" + f + ") ";
            } else {
                StringBuilder types = new StringBuilder();
                // Anything else is read as types: "tour,event" becomes 'tour','event' and single
                // quotes are doubled, so "o'x" becomes 'o''x'. A mix such as "12,tour" is treated
                // as two types.
                for (String t : f.split(",")) {
                    if (types.length() > 0) {
                        types.append(',');
                    }
                    types.append('\'').append(t.trim().replace("'", "''")).append('\'');
                }
                condition += " AND zsubject.ztype IN (" + types + ") ";
            }
        }
        return safeSubjectRows(db, condition);
    }

    /** The subjects the user can choose for the home screen (ZIS_SELECTED_BY_USER). */
    public static Cursor querySelectableSubjects(MtripDao db) {
        // Rows carry ZIS_SELECTED_BY_USER like every subject cursor; the condition is the same as
        // in querySubjects.
        return safeSubjectRows(db, LISTED + HAS_POIS);
    }

    /** The subjects with their geofence alert flag (ZAGEOFENCEACTIVE). */
    public static Cursor getGeofenceSubjects(MtripDao db) {
        // The alert flag arrives as ZAGEOFENCEACTIVE, which defaults to 0 when null.
        return safeSubjectRows(db, LISTED + HAS_POIS);
    }

    /** True when an alert is on for at least one subject of the guide. */
    public static boolean hasActiveGeofences(MtripDao db) {
        Cursor c = null;
        try {
            // Applies no LISTED or POI condition, and query errors propagate; the cursor is closed
            // either way.
            c = querySubjectRows(db, " AND zsubject.ZAGEOFENCEACTIVE=1 ");
            return c != null && c.getCount() > 0;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    /** Every active subject of the guide with its map flag and colour. */
    public static Cursor queryActivities(MtripDao db) {
        // An empty condition: every active subject of the selected guide, technical types
        // included.
        return safeSubjectRows(db, "");
    }

    /** The subjects shown on the map. */
    public static Cursor queryCityAreas(MtripDao db) {
        // Compares ZSHOW_ON_MAP without ifnull, so a null flag counts as hidden; technical types
        // are not excluded. queryRegions runs the same query.
        return safeSubjectRows(db, " AND ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 ");
    }

    public static Cursor queryRegions(Database db) {
        return safeSubjectRows(db, " AND ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 ");
    }

    /**
     * The subjects with places, for the map filter: title, symbol, id, whether they are shown and,
     * as selected, whether the user keeps them on the home.
     */
    public static ArrayList<MarkerInfo> loadSubjects(MtripDao db) {
        // The list is created first, so a list is always returned, empty when the query fails at
        // once.
        ArrayList<MarkerInfo> items = new ArrayList<>();
        Cursor c = null;
        try {
            c = querySubjectRows(db, LISTED + HAS_POIS);
            // A failure midway is logged, and the entries read so far are returned.
            while (c != null && c.moveToNext()) {
                CityAreaModel model = toModel(c);
                // Each MarkerInfo gets the map flag, the entry built by toModel and the
                // home-screen flag, in that order.
                items.add(new MarkerInfo(c.getInt(c.getColumnIndex("ZSHOW_ON_MAP")) == 1, model,
                        c.getInt(c.getColumnIndex("ZIS_SELECTED_BY_USER")) == 1));
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return items;
    }

    /** Shows or hides the subject's POIs on the map. */
    public static boolean setSubjectVisible(MtripDao db, int subjectId, boolean visible) {
        try {
            ContentValues values = new ContentValues();
            values.put("ZSHOW_ON_MAP", visible ? 1 : 0);
            // Changes only configuration items of the selected guide's subject configuration.
            // Returns true when the update reports at least one row, false on no match or a
            // failure.
            return db.update("ZSUBJECTCONFITEM", "ZSUBJECT=" + subjectId
                    + " AND ZSUBJECTCONF IN (select zsubjectconf FROM zguide WHERE zisselected=1)", values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** The subjects with POIs around the point, counted (ZCATEGORY_COUNT). */
    public static Cursor queryAround(MtripDao db, a_2 point) {
        // Passes -1 as the excluded primary key, along with the DAO's own context.
        return queryCityArea(db, db.context, point, -1);
    }

    /**
     * The subjects that have POIs within about the AR distance of the point, with their POI count
     * in ZCATEGORY_COUNT, leaving out the POI excluded (primary key).
     */
    public static Cursor queryCityArea(MtripDao db, Context context, a_2 point, int excludedPoiPk) {
        try {
            // A null point gives null before any query runs.
            if (point == null) {
                return null;
            }
            // A box of ±0.02 degrees on both axes. For example, latitude 48.85 covers 48.83 to
            // 48.87, about 4.4 km north to south.
            double delta = 0.02;
            double lat = point.getLatitude();
            double lon = point.getLongitude();
            String inBox = " zpoi.zlatitude BETWEEN " + (lat - delta) + " AND " + (lat + delta)
                    + " AND zpoi.zlongitude BETWEEN " + (lon - delta) + " AND " + (lon + delta);
            // The count subquery applies the same visibility rules as HAS_POIS, plus the box and
            // the excluded key. HAVING then drops subjects with no POI in the box.
            return db.rawQuery("SELECT" + SUBJECT_COLUMNS + ", (SELECT count(*) FROM zcity CITY LEFT JOIN zpoi ON zpoi.zcity=CITY.zidmtrip"
                    + " WHERE CITY.zguide=zguide.zidmtrip AND zpoi.zsubject=zsubject.zidmtrip AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0)!=1"
                    + " AND zpoi.Z_PK!=" + excludedPoiPk + " AND " + inBox + ") AS ZCATEGORY_COUNT" + SUBJECT_FROM
                    + " WHERE zguide.zisselected=1 AND zsubject.zisactive=1 " + LISTED
                    + " GROUP BY zsubject.ZIDMTRIP HAVING ZCATEGORY_COUNT>0 ORDER BY ZSUBJECTCONFITEM.ZPOSITION", null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    // ---- city areas ----

    private static final String CITY_AREA_QUERY = "SELECT CITYAREA.ZIDMTRIP AS _id, CITYAREA.ZIDMTRIP AS ZIDMTRIP,"
            + " coalesce(CITYAREATRANSLATION.ZNAME, CITYAREA.ZNAME, '') AS ZCITYAREA_ZNAME, ifnull(CITYAREA.ZISMAIN,0) AS ZISMAIN"
            + " FROM zguide LEFT JOIN zcity CITY ON CITY.zguide=zguide.zidmtrip"
            + " LEFT JOIN zcity CITYAREA ON CITYAREA.zparentregion=CITY.zidmtrip " + LANGUAGE_JOINS
            + SqlFragments.cityAreaTranslationJoin("CITYAREA.zidmtrip")
            + " WHERE zguide.zisselected=1 AND CITYAREA.ZIDMTRIP>0 GROUP BY CITYAREA.ZIDMTRIP ORDER BY CITYAREA.ZPOSITION";

    /** The city areas of the selected guide (ZIDMTRIP, ZCITYAREA_ZNAME, ZISMAIN). */
    public static Cursor queryCursor(MtripDao db) {
        try {
            // Null after a logged failure; the caller closes the cursor.
            return db.rawQuery(CITY_AREA_QUERY, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /** True when the selected guide has city areas. */
    public static boolean hasCityAreas(MtripDao db) {
        Cursor c = null;
        try {
            // Runs the full area query and checks its row count; a failure gives false.
            c = db.rawQuery(CITY_AREA_QUERY, null);
            return c != null && c.getCount() > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    /**
     * The subjects with places (loadSubjects' rows), as the trip's add lists show them (a pick
     * opens the subject's places to add): id the subject id, label its symbol and detail its name
     * (a MarkerInfo's icon and text); those the user keeps on the home are the default.
     */
    public static List<CityAreaModel> loadCityAreas(MtripDao db) {
        List<CityAreaModel> areas = new ArrayList<>();
        // Each pick comes from loadSubjects, so it inherits those filters: listed types with
        // visible POIs in the selected guide.
        for (MarkerInfo subject : loadSubjects(db)) {
            CityAreaModel area = new CityAreaModel();
            // label takes the MarkerInfo's subtitle, detail its title and isDefault its selected
            // flag.
            area.id = subject.id;
            area.label = subject.subtitle;
            area.detail = subject.title;
            area.isDefault = subject.selected;
            areas.add(area);
        }
        return areas;
    }

    /** The subjects with places for a picker. */
    public static List<MarkerInfo> getCityAreas(MtripDao db) {
        List<MarkerInfo> items = new ArrayList<>();
        for (CityAreaModel area : loadCityAreas(db)) {
            // Every entry is marked shown, with the area's default flag as the selected one.
            items.add(new MarkerInfo(true, area, area.isDefault));
        }
        return items;
    }

    /** The city area a tag link points to: the area with that id, or null when there is none. */
    public static Integer resolveCityAreaId(int cityAreaId, MtripDao db) {
        Cursor c = null;
        try {
            // Looks the id up in all of zcity, not only the selected guide, and returns the id
            // itself when a row exists; gives null on a miss or a failure.
            c = db.rawQuery("SELECT ZIDMTRIP FROM zcity WHERE ZIDMTRIP=" + cityAreaId + " LIMIT 1", null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    // ---- sort keys ----

    private static Cursor querySortKeys(MtripDao db, String subjectIdExpression) {
        // subjectIdExpression is inserted as written; the subject's sort configuration applies
        // when its id is positive, else the guide's. Names fall back from translation to name to
        // key, ZASCEND defaults to 1, and the default key sorts first.
        return db.rawQuery("SELECT ZSORTKEYCONFITEM.ZIDMTRIP AS _id, coalesce(SORTKEYTRANSLATION.ZNAME, zsortkey.ZNAME, zsortkey.ZSORTKEY) AS ZNAME,"
                + " zsortkey.ZSORTKEY AS ZSORTKEY, ifnull(ZSORTKEYCONFITEM.ZASCEND,1) AS ZSORTKEYCONFITEM_ZASCEND,"
                + " ifnull(ZSORTKEYCONFITEM.ZDEFAULTKEY,0) AS ZSORTKEYCONFITEM_ZDEFAULTKEY"
                + " FROM zguide LEFT JOIN zsubject ON zsubject.ZIDMTRIP=" + subjectIdExpression + LANGUAGE_JOINS
                + " LEFT JOIN ZSORTKEYCONFITEM ON ZSORTKEYCONFITEM.ZSORTKEYCONF="
                + " CASE WHEN ifnull(zsubject.ZSORTKEYCONF,0)>0 THEN zsubject.ZSORTKEYCONF ELSE zguide.ZSORTKEYCONF END"
                + " LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.ZSORTKEY"
                + " left join ZTRANSLATION SORTKEYTRANSLATION on SORTKEYTRANSLATION.ZMODELTYPE='sort_key' and zsortkey.zidmtrip=SORTKEYTRANSLATION.ZMODELID and SORTKEYTRANSLATION.zlanguage=LANGUAGE.ZCODE"
                + " WHERE zguide.zisselected=1 AND ifnull(zsortkey.ZSORTKEY,'')!='' GROUP BY ZSORTKEYCONFITEM.ZIDMTRIP"
                + " ORDER BY ZSORTKEYCONFITEM.ZDEFAULTKEY DESC, ZSORTKEYCONFITEM.ZIDMTRIP", null);
    }

    /** The sort orders of the subject: _id, name, key, ZSORTKEYCONFITEM_ZASCEND. */
    public static Cursor queryDateItems(MtripDao db, int subjectId) {
        try {
            // The id is turned into SQL text. A subject that does not exist leaves the join empty,
            // so the guide's configuration applies.
            return querySortKeys(db, String.valueOf(subjectId));
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /** Same as queryDateItems, for a subject id given as text (non-numeric: the guide's orders). */
    public static Cursor queryItemsByKey(MtripDao db, String subjectId) {
        int id = -1;
        try {
            // String.valueOf turns null into "null", which fails to parse like any other
            // non-number and leaves -1; " 12 " parses to 12.
            id = Integer.parseInt(String.valueOf(subjectId).trim());
        } catch (NumberFormatException ignored) {
            // no subject: the guide's sort orders
        }
        return queryDateItems(db, id);
    }

    // ---- guide home ----

    /**
     * The items of the guide home screen, in their configured order: ZNAME (title), ZACTION (the
     * subject id, which selects what opens), ZSPECIFIC (content keyword such as "coupon",
     * "ancillary_article" or "GEOFENCE"), ZTARGET (the id the item opens: ancillary, article
     * category, category or subject) and ZICON (symbol).
     */
    public static Cursor queryGuideItems(MtripDao db) {
        // The name is the first translation among subject, article category, ancillary and
        // category, then their base names in the same order. ZTARGET takes the first positive id
        // among ancillary, article category and category, else the subject or -1. ZSPECIFIC is the
        // item's own keyword, else 'coupon' for a coupon subject. Items pass when they have no
        // subject, a subject id below 1 or at least 900000, or an active subject. Errors propagate
        // to the caller.
        return db.rawQuery("SELECT ZGUIDESCREENITEM.ZIDMTRIP AS _id,"
                + " coalesce(SUBJECTTRANSLATION.ZNAME, ARTICLECATEGORYTRANSLATION.ZNAME, ANCILLARYTRANSLATION.ZNAME, CATEGORYTRANSLATION.ZNAME,"
                + " zsubject.ZNAME, ZARTICLECATEGORY.ZNAME, ZANCILLARY.ZNAME, ZCATEGORY.ZNAME, '') AS ZNAME,"
                + " ifnull(ZGUIDESCREENITEM.ZSUBJECT,-1) AS ZACTION,"
                + " CASE WHEN ifnull(ZGUIDESCREENITEM.ZSPECIFIC,'')!='' THEN ZGUIDESCREENITEM.ZSPECIFIC"
                + " WHEN zsubject.ZTYPE='coupon' THEN 'coupon' ELSE '' END AS ZSPECIFIC,"
                + " CASE WHEN ZGUIDESCREENITEM.ZANCILLARY>0 THEN ZGUIDESCREENITEM.ZANCILLARY"
                + " WHEN ZGUIDESCREENITEM.ZARTICLECATEGORY>0 THEN ZGUIDESCREENITEM.ZARTICLECATEGORY"
                + " WHEN ZGUIDESCREENITEM.ZCATEGORY>0 THEN ZGUIDESCREENITEM.ZCATEGORY"
                + " ELSE ifnull(ZGUIDESCREENITEM.ZSUBJECT,-1) END AS ZTARGET,"
                + " coalesce(zsubject.ZSYMBOL, ZARTICLECATEGORY.ZSYMBOL, ZANCILLARY.ZSYMBOL, ZCATEGORY.ZSYMBOL, '') AS ZICON"
                + " FROM zguide LEFT JOIN ZGUIDESCREENITEM ON ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF"
                + " LEFT JOIN zsubject ON zsubject.ZIDMTRIP=ZGUIDESCREENITEM.ZSUBJECT"
                + " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.ZIDMTRIP=ZGUIDESCREENITEM.ZARTICLECATEGORY"
                + " LEFT JOIN ZANCILLARY ON ZANCILLARY.ZIDMTRIP=ZGUIDESCREENITEM.ZANCILLARY"
                + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZGUIDESCREENITEM.ZCATEGORY " + LANGUAGE_JOINS
                + SqlFragments.subjectTranslationJoin("ZGUIDESCREENITEM.ZSUBJECT")
                + com.velbevik.dao.PoiQueries.joinAssociation("ZGUIDESCREENITEM.ZARTICLECATEGORY")
                + " left join ZTRANSLATION ANCILLARYTRANSLATION on ANCILLARYTRANSLATION.ZMODELTYPE='ancillary' and ZGUIDESCREENITEM.ZANCILLARY=ANCILLARYTRANSLATION.ZMODELID and ANCILLARYTRANSLATION.zlanguage=LANGUAGE.ZCODE "
                + SqlFragments.categoryJoin("ZGUIDESCREENITEM.ZCATEGORY")
                + " WHERE zguide.zisselected=1 AND ZGUIDESCREENITEM.ZIDMTRIP>0"
                + " AND (ZGUIDESCREENITEM.ZSUBJECT IS NULL OR ZGUIDESCREENITEM.ZSUBJECT<1 OR ZGUIDESCREENITEM.ZSUBJECT>=900000 OR zsubject.ZISACTIVE=1)"
                + " GROUP BY ZGUIDESCREENITEM.ZIDMTRIP ORDER BY ZGUIDESCREENITEM.ZPOSITION", null);
    }
}
