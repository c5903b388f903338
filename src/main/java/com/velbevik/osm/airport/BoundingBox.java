/*
 * Reads and writes rows of the ZBOUNDINGBOX table and turns them into BoundingBox objects that
 * frame a guide, a city or a city area on the map. Most lookups join a box row to a guide: either
 * the selected one (zisselected=1) or one given by SKU. They pick a language row, which is the
 * user's language when the guide configures it and otherwise the guide's default. They then filter
 * by the guide's city-area and city flags and hand the first row to fromCursor. current stores its
 * result in GuideCache, and fromLocation falls back to current when no box holds the point. The
 * static insert helpers write 'Destination' rows, and the instance methods test whether a point
 * lies inside the box, derive a center and convert the box to the map SDK's box type.
 */
package com.velbevik.osm.airport;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.schema.DbSchema;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.model.CityQueries;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.fragment.dialog.CityListDialog;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mapsforge.a.a.a_2;

/**
 * Instances are plain mutable holders. equals looks only at cityId, so two boxes with different
 * bounds but the same cityId compare equal.
 */
public class BoundingBox implements Serializable {

    // 1 when the user language is one of the languages configured for the guide
    private static final String USER_LANGUAGE_CONDITION = " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ";

    /**
     * Filled from the CITY_ID column by fromCursor, and the only field that equals compares.
     */
    public int cityId;
    /**
     * containsPoint treats the min bounds as exclusive and the max bounds as inclusive.
     * containsLocation treats both as inclusive. getCenter needs each min to be strictly below its
     * max.
     */
    public double minLatitude;
    public double maxLatitude;
    public double minLongitude;
    public double maxLongitude;
    /**
     * ZMINZOOM rounded up to a whole number, so 12.2 becomes 13.
     */
    public int minZoom;
    /**
     * ZMAXZOOM is rounded up to one decimal and then truncated by intValue, so 14.25 becomes 14.3
     * and then 14.
     */
    public int maxZoom;
    public boolean cityArea = false;
    /**
     * fromCursor sets this only when the model type is neither 'city' nor 'city_area', so any
     * other type, including 'Destination', counts as a guide box here.
     */
    public boolean guideType = true;
    /**
     * Never assigned in this class; getTile uses it when tile is blank.
     */
    public String name;
    public int parentRegion;
    /**
     * Set by fromCursor from the stored center columns, or computed once by getCenter, then kept.
     */
    private a_2 center;
    /**
     * Read from ZBOUNDINGBOX_TILE; getTile replaces a blank value with name.
     */
    private String tile;

    public BoundingBox() {
    }

    /**
     * Arguments are in the order latitude min, latitude max, longitude min, longitude max. They
     * are not checked, so reversed bounds give a box that getCenter cannot center.
     */
    public BoundingBox(double latMin, double latMax, double lonMin, double lonMax) {
        minLatitude = latMin;
        maxLatitude = latMax;
        this.minLongitude = lonMin;
        maxLongitude = lonMax;
    }

    public BoundingBox(SKBoundingBox bb) {
        // In the SDK box the bottom-right latitude is the minimum, the top-left latitude the
        // maximum, the top-left longitude the minimum and the bottom-right longitude the maximum.
        // toSkBox maps them back the same way.
        this(bb.getBottomRightLatitude(), bb.getTopLeftLatitude(), bb.getTopLeftLongitude(), bb.getBottomRightLongitude());
    }

    public BoundingBox(JSONObject json) {
        // org.json's optDouble yields NaN for an absent key. A NaN bound makes isValid false and
        // makes every comparison in containsPoint false.
        this(json.optDouble("lat_min"), json.optDouble("lat_max"), json.optDouble("lon_min"), json.optDouble("lon_max"));
    }

    /**
     * This returns the smallest box around all the coordinates, built like toSkBox from its
     * top-left corner (max latitude, min longitude) and its bottom-right corner (min latitude, max
     * longitude). With an empty list, the starting sentinel values are returned unchanged.
     */
    public static SKBoundingBox enclosing(List<SKCoordinate> coordinates) {
        // The starting values lie outside any real latitude or longitude, so the first coordinate
        // replaces each of them.
        double latMin = 10000;
        double lonMin = 10000;
        double latMax = -10000;
        double lonMax = -1000;
        for (int i = 0; i < coordinates.size(); i++) {
            SKCoordinate coordinate = coordinates.get(i);
            double lat = coordinate.getLatitude();
            latMin = Math.min(latMin, lat);
            latMax = Math.max(latMax, lat);
            double lon = coordinate.getLongitude();
            lonMin = Math.min(lonMin, lon);
            lonMax = Math.max(lonMax, lon);
        }
        // For the coordinates (10, 20) and (12, 18) this returns SKBoundingBox(12, 18, 10, 20).
        return new SKBoundingBox(latMax, lonMin, latMin, lonMax);
    }
    /**
     * Returns at once when db is null. Otherwise it resets the main city, clears the guide's main
     * city and clears the cached guide currency inside one transaction.
     */
    public static void resetCaches(Database db) {
        if (db == null) {
            return;
        }
        try {
            db.beginTransaction();
            CityQueries.resetMainCity(db);
            GuideDataAccess.updateMainCity(null, db);
            // The currency is cleared in GuideCache together with the database changes above.
            GuideCache.get(db.context).setGuideCurrency((CurrencyInfo) null);
        } catch (Throwable e) {
            // Any Throwable is logged and swallowed, so the caller cannot tell that the reset
            // failed.
            AppUtils.logError(e, false);
        } finally {
            // Runs even after a failure: the transaction is ended and the database is closed, so
            // the caller's Database is closed once this method returns.
            db.endTransaction();
            db.closeDatabase();
        }
    }

    /**
     * Uses the same query shape as findSelectedBox, but the guide comes from the SKU bound to the
     * single parameter. In the city branch it also requires CITY.zguide to be that guide. It
     * returns null when no row matches or the query throws.
     */
    public static BoundingBox findBySku(String guideSku, Database db) {
        BoundingBox boundingBox = null;
        Cursor cursor = null;
        try {
            // fromCursor reads columns by aliased names such as ZBOUNDINGBOX_ZMODELTYPE and
            // CITY_ID, so the column list from DbSchema must contain them. The final CASE picks
            // one box for each guide setting. With the city-area filter it takes the main city
            // area whose parent city belongs to the guide. With the city filter it takes the
            // guide's main city. Otherwise it takes the guide's own box.
            cursor = db.rawQuery(" SELECT " + PoiQueries.joinColumns(DbSchema.BoundingBoxColumns.columnNames(db.context)) +
                " FROM ZBOUNDINGBOX " +
                " LEFT JOIN zguide ON zguide.zsku=? left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " left join ZLANGUAGE LANGUAGE on case when " + USER_LANGUAGE_CONDITION + "==1  then LANGUAGE.ZUSERLANGUAGE =1 "
                + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                SqlFragments.joinFragment("ZBOUNDINGBOX.ZMODELID") +
                SqlFragments.whereFragment("ZBOUNDINGBOX.ZMODELID") +
                " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
                " WHERE  ZBOUNDINGBOX.ZMODELID>0 " +
                " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip " +
                " ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city' AND CITY.zguide=zguide.zidmtrip " +
                " ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END " +
                " end) ", new String[]{guideSku});
            // Only the first row is used, even when the joins yield several.
            if (cursor != null && cursor.moveToFirst()) {
                boundingBox = fromCursor(cursor);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return boundingBox;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position the cursor first.
     * The model type comparisons ignore case.
     */
    private static BoundingBox fromCursor(Cursor cursor) {
        BoundingBox bb = new BoundingBox();
        boolean isCity = "city".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
        bb.cityArea = "city_area".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
        bb.guideType = !isCity && !bb.cityArea;
        bb.cityId = cursor.getInt(cursor.getColumnIndex("CITY_ID"));
        // The min zoom is rounded up to a whole number with ceiling, so 12.2 becomes 13.
        bb.minZoom = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMINZOOM"))).setScale(0, BigDecimal.ROUND_CEILING).intValue();
        bb.maxZoom = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMAXZOOM"))).setScale(1, BigDecimal.ROUND_CEILING).intValue();
        Double cl = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
        // A stored value of exactly -500 in either center column leaves center unset, and
        // getCenter then derives the center from the bounds.
        double centerLat = cl != null ? cl : -500;
        Double cd = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
        double centerLon = cd != null ? cd : -500;
        if (centerLat != -500 && centerLon != -500) {
            bb.center = new a_2(centerLat, centerLon);
        }
        bb.maxLatitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMAXLATITUDE"));
        bb.maxLongitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMAXLONGITUDE"));
        bb.minLatitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMINLATITUDE"));
        bb.minLongitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMINLONGITUDE"));
        bb.tile = cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_TILE"));
        // The parent region of the joined city area.
        bb.parentRegion = cursor.getInt(cursor.getColumnIndex("CITYAREA_zparentregion"));
        return bb;
    }

    /**
     * Sets zismain=1 on one city area. It does so only while the guide has no main city area of
     * the region type named by regionSku. The chosen row is the first city area of that type,
     * ordered by zname, under the guide's first city. The five bind values follow the order of the
     * ? marks: regionSku, sku, sku, regionSku, sku. With areas "Alpha" and "Beta" and neither
     * main, Alpha is marked. A second call then changes nothing, because the first subquery now
     * finds a main area.
     */
    public static void markCityMain(String sku, String regionSku, Database database) {
        database.execSql(" update zcity set zismain=1 "
            + "WHERE  (SELECT cityarea.zidmtrip FROM zguide LEFT JOIN zregiontype ON zregiontype.zsku=? " +
                " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                " LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip  AND zregiontype.zidmtrip=cityarea.zregiontype " +
                " WHERE  cityarea.zismain=1 " +
                " AND zguide.zsku = ? " +
                " limit 1 ) is null " +
                " AND zparentregion =( SELECT zcity.zidmtrip FROM zguide LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE zguide.zsku = ? " +
                " limit 1 " +
                " ) " +
                " AND zidmtrip = (SELECT cityarea.zidmtrip FROM zguide " +
                " LEFT JOIN zregiontype ON zregiontype.zsku=? " +
                " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                " LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip AND zregiontype.zidmtrip=cityarea.zregiontype " +
                " WHERE  zguide.zsku = ? " +
                " order by cityarea.zname " +
                " limit 1) "
            , new String[]{regionSku, sku, sku, regionSku, sku});
    }

    // falls back to the current bounding box when the point matches none
    public static BoundingBox fromLocation(a_2 location, Database database) {
        Cursor cursor = null;
        try {
            // The lookup runs only for a non-null location whose i() check passes; otherwise the
            // method goes straight to current.
            if (location != null && location.i()) {
                double geoPointLongitude = location.getLongitude();
                double geoPointLatitude = location.getLatitude();
                // The coordinates are joined into the SQL as decimal text. As in containsPoint,
                // the min bounds are exclusive and the max bounds inclusive. The model type must
                // match the selected guide's filter setting. Sorting by the city-area or city
                // zposition makes the lowest position that contains the point win.
                BoundingBox boundingBox = findSelected(" ZBOUNDINGBOX.ZMODELID>0 "
                    + " AND " + geoPointLatitude + " > ZBOUNDINGBOX.ZMINLATITUDE AND " + geoPointLatitude + " <= ZBOUNDINGBOX.ZMAXLATITUDE"
                    + " AND " + geoPointLongitude + " > ZBOUNDINGBOX.ZMINLONGITUDE AND " + geoPointLongitude + " <= ZBOUNDINGBOX.ZMAXLONGITUDE"
                    + " AND  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city_area' ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' else ZBOUNDINGBOX.zmodeltype='guide' END  END) ",
                    "    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN cityarea.zposition ELSE city.zposition END )  asc ", database);
                if (boundingBox != null) {
                    return boundingBox;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        // Also reached when the point matched nothing or the lookup threw.
        return current(database);
    }

    /**
     * Queries ZBOUNDINGBOX with the given join text, the column list, filter as the selection and
     * sort as the order, and returns the first row as a box or null. For city or city-area rows
     * the CITY join matches the box to a city of region type 'city'. For guide rows it matches
     * every city of that guide, so one guide box can yield several rows.
     */
    private static BoundingBox findSelected(String filter, String sort, Database dbHelper) {
        BoundingBox.class.getName();
        new EmptyHolder();
        Cursor cursor = null;
        try {
            BoundingBox bb;
            cursor = dbHelper.query("ZBOUNDINGBOX",
                " left join zguide on zguide.zisselected=1 " +
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " left join ZLANGUAGE LANGUAGE on case when " + USER_LANGUAGE_CONDITION + "==1  then LANGUAGE.ZUSERLANGUAGE =1 "
                + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                +
                SqlFragments.whereFragment("ZBOUNDINGBOX.ZMODELID") +
                "left join zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city' " +
                " left join ZCITY CITY" +
                " on (ZBOUNDINGBOX.ZMODELID=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP"
                + " and ZBOUNDINGBOX.zmodeltype!='guide') or (ZBOUNDINGBOX.ZMODELID=CITY.zguide "
                + "and ZBOUNDINGBOX.zmodeltype='guide'   ) " +
                " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' " +
                " and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                " and CITY.zidmtrip=CITYTRANSLATION.ZMODELID " +
                " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                " left join ZCITY CITYPARENT on CITYAREA.zparentregion=CITYPARENT.zidmtrip ",
                DbSchema.BoundingBoxColumns.columnNames(dbHelper.context),
                filter,
                null, sort
            );

            // On a fresh cursor moveToNext lands on the first row.
            if (cursor != null && cursor.moveToNext()) {
                bb = fromCursor(cursor);
                return bb;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Returns the box cached in GuideCache without querying when there is one. Otherwise the app
     * name chooses the source: 'ghost_city' or blank uses the legacy Destination box, and any
     * other name uses the selected guide's own box. The result is then written to the cache.
     */
    public static BoundingBox current(Database database) {
        BoundingBox boundingBox = GuideCache.get(database.context).getBoundingBox();
        if (boundingBox != null) {
            return boundingBox;
        }

        // getInstance is invoked with the context ahead of the static reads below, and its return
        // value is not used.
        AppSession.getInstance(database.context);
        String name = AppSession.getAppName();
        if ("ghost_city".equalsIgnoreCase(name) || CommonUtils.isBlank(name)) {
            // The LIMIT 1 is carried inside the filter text, and the sort is null.
            boundingBox = findSelected(" ZBOUNDINGBOX.ZMODELID =" + AppSession.getLegacyCategoryId(database.context) +
                " AND ZBOUNDINGBOX.ZMODELTYPE='Destination' LIMIT 1 ", null, database);

        } else {
            boundingBox = findGuideBox(database);
        }

        GuideCache.get(database.context).setBoundingBox(boundingBox);
        return boundingBox;
    }

    /**
     * Looks up the selected guide's own 'guide' box and ignores the city and city-area flags. It
     * returns null when there is no row or on error.
     */
    public static BoundingBox findGuideBox(Database database) {
        BoundingBox boundingBox = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT " + PoiQueries.joinColumns(DbSchema.BoundingBoxColumns.columnNames(database.context)) +
                " FROM ZBOUNDINGBOX " +
                " left join zguide on zguide.zisselected=1 " +
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " left join ZLANGUAGE LANGUAGE on case when " + USER_LANGUAGE_CONDITION + "==1  then LANGUAGE.ZUSERLANGUAGE =1 "
                + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                SqlFragments.joinFragment("ZBOUNDINGBOX.ZMODELID") +
                SqlFragments.whereFragment("ZBOUNDINGBOX.ZMODELID") +
                " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
                " WHERE  ZBOUNDINGBOX.ZMODELID>0 " +
                " and  zguide.zidmtrip=ZBOUNDINGBOX.zmodelid " +
                " AND ZBOUNDINGBOX.zmodeltype='guide'",
                null);
                if (cursor != null && cursor.moveToFirst()) {
                    boundingBox = fromCursor(cursor);
                }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return boundingBox;
    }

    /**
     * Uses findSelectedBox rather than the cached current. It returns null when there is no box,
     * or when the box has no stored center and invalid bounds.
     */
    public static a_2 currentCenter(Database database) {
        BoundingBox boundingBox = findSelectedBox(database);
        if (boundingBox != null) {
            return boundingBox.getCenter();
        }
        return null;
    }

    /**
     * Same as findBySku, except that the guide is the selected one and the city branch does not
     * check CITY.zguide.
     */
    public static BoundingBox findSelectedBox(Database database) {
        BoundingBox boundingBox = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT " + PoiQueries.joinColumns(DbSchema.BoundingBoxColumns.columnNames(database.context)) +
                " FROM ZBOUNDINGBOX " +
                " left join zguide on zguide.zisselected=1 " +
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " left join ZLANGUAGE LANGUAGE on case when " + USER_LANGUAGE_CONDITION + "==1  then LANGUAGE.ZUSERLANGUAGE =1 "
                + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                SqlFragments.joinFragment("ZBOUNDINGBOX.ZMODELID") +
                SqlFragments.whereFragment("ZBOUNDINGBOX.ZMODELID") +
                " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
                " WHERE  ZBOUNDINGBOX.ZMODELID>0 " +
                " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip " +
                " ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city' " +
                " ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END " +
                " end) ", null);
            if (cursor != null && cursor.moveToFirst()) {
                boundingBox = fromCursor(cursor);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return boundingBox;
    }

    /**
     * Computed once and cached. Later changes to the bounds do not move an existing center.
     * Latitudes 30 to 34 and longitudes 10 to 20 give a center of (32, 15).
     */
    public final a_2 getCenter() {
        if (center == null && isValid()) {
            center = new a_2(minLatitude + (maxLatitude-minLatitude)/2, minLongitude + (maxLongitude-minLongitude)/2);
        }
        return center;
    }


    /**
     * Both comparisons are strict, so a box with zero width or height is invalid. A NaN bound also
     * fails both.
     */
    private boolean isValid() {
        return (minLatitude < maxLatitude) && (minLongitude < maxLongitude);
    }

    /**
     * location is read at once, so it must not be null. The count covers boxes of every type and
     * every guide, with no join. The result is true when at least one box holds the point, using
     * exclusive min and inclusive max bounds.
     */
    public static boolean hasLocationRecord(Database database, Location location) {
        if (!MapUtils.isValidCoordinate(location.getLatitude(), location.getLongitude())) {
            return false;
        }
        boolean hasRecord = false;
        Cursor cursor = null;
        try {
            double geoPointLongitude = location.getLongitude();
            double geoPointLatitude = location.getLatitude();
            // The coordinates are written into the SQL as text, the same way as in fromLocation.
            cursor = database.rawQuery(
                " SELECT count(z_pk) FROM ZBOUNDINGBOX"
                    + " WHERE " + geoPointLatitude + " > ZMINLATITUDE AND " + geoPointLatitude + " <= "
                        + "ZMAXLATITUDE  AND " + geoPointLongitude + " > ZMINLONGITUDE"
                        + " AND " + geoPointLongitude + " <= ZMAXLONGITUDE", null);
            if (cursor != null && cursor.moveToFirst()) {
                hasRecord = cursor.getInt(0) > 0;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return hasRecord;
    }

    /**
     * Writes a 'Destination' row with the fixed zooms 19 (min) and 1 (max). The center columns are
     * written only when getCenter yields a value. It returns true when the insert id is above
     * zero, and false on any Throwable. existsDestination checks the same model type, id and
     * package.
     */
    public static boolean insertWithPackage(BoundingBox bb, String packageName, int destinationId, Database database) {
        ContentValues values = new ContentValues();
        try {
            values.put("ZMAXLATITUDE", bb.maxLatitude);
            values.put("ZMINLATITUDE", bb.minLatitude);
            values.put("ZMAXLONGITUDE", bb.maxLongitude);
            values.put("ZMINLONGITUDE", bb.minLongitude);
            // getCenter also stores the computed center on bb as a side effect.
            a_2 center = bb.getCenter();
            if (center != null) {
                values.put("ZCENTERLATITUDE", center.getLatitude());
                values.put("ZCENTERLONGITUDE", center.getLongitude());
            }
            values.put("ZMINZOOM", 19.0F);
            values.put("ZMAXZOOM", 1.0F);
            values.put("ZMAPPACKAGE", packageName);
            values.put("ZMODELID", destinationId);
            values.put("ZMODELTYPE", "Destination");
            return database.insert("ZBOUNDINGBOX", values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * True when any 'Destination' row has this model id and map package. The id is written into
     * the SQL, and the package is bound.
     */
    public static boolean existsDestination(String mapPackage, int destinationId, Database database) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT ZBOUNDINGBOX.ZIDMTRIP" +
                " FROM ZBOUNDINGBOX" +
                " WHERE ZMODELTYPE='Destination'" +
                " AND ZMODELID = " + destinationId +
                " AND ZMAPPACKAGE = ?", new String[]{mapPackage});
            if (cursor != null && cursor.moveToFirst()) {
                exists = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return exists;
    }

    /**
     * Same as insertWithPackage except that ZMAPPACKAGE is not written.
     */
    public static boolean insertWithoutPackage(BoundingBox bb, int destinationId, Database database) {
        ContentValues values = new ContentValues();
        try {
            values.put("ZMAXLATITUDE", bb.maxLatitude);
            values.put("ZMINLATITUDE", bb.minLatitude);
            values.put("ZMAXLONGITUDE", bb.maxLongitude);
            values.put("ZMINLONGITUDE", bb.minLongitude);
            a_2 center = bb.getCenter();
            if (center != null) {
                values.put("ZCENTERLATITUDE", center.getLatitude());
                values.put("ZCENTERLONGITUDE", center.getLongitude());
            }
            values.put("ZMINZOOM", 19.0F);
            values.put("ZMAXZOOM", 1.0F);
            values.put("ZMODELID", destinationId);
            values.put("ZMODELTYPE", "Destination");
            return database.insert("ZBOUNDINGBOX", values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Returns the SKU for the first box that contains the point, with exclusive min and inclusive
     * max bounds. LIMIT 1 has no ORDER BY, so the database decides which box comes first. The LEFT
     * JOIN lets a city box match, and its SKU column is then null.
     */
    public static String guideSkuAt(double latitude, double longitude, Database database) {
        BoundingBox.class.getName();
        new EmptyHolder();
        Cursor cursor = null;
        String sku = "";
        try {
            cursor = database.rawQuery(" SELECT zguide.zsku  FROM ZBOUNDINGBOX " +
                " LEFT JOIN zguide ON zguide.zidmtrip=ZBOUNDINGBOX.ZMODELID " +
                " AND ZBOUNDINGBOX.zmodeltype='guide' " +
                " WHERE " + latitude + " > ZBOUNDINGBOX.ZMINLATITUDE " +
                " AND " + latitude + " <= ZBOUNDINGBOX.ZMAXLATITUDE " +
                " AND " + longitude + " > ZBOUNDINGBOX.ZMINLONGITUDE " +
                " AND " + longitude + " <= ZBOUNDINGBOX.ZMAXLONGITUDE " +
                " LIMIT 1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
                sku = cursor.getString(0);
            }
            // The empty string means no box contained the point.
            return sku;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        // Reached only after an exception.
        return "";
    }

    /**
     * Builds the rows for CityListDialog from the boxes of the selected guide, plus two fixed
     * entries. The SQL puts guide boxes first when the city-area filter is on. It then orders by
     * zistopten descending, then city-area or city position, then tile.
     */
    public static ArrayList<CityListDialog.CityItem> cityItems(boolean withGuide, boolean withPhysicalCities, Database database) {
        ArrayList<CityListDialog.CityItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT " + PoiQueries.joinColumns(DbSchema.BoundingBoxColumns.columnNames(database.context)) +
                " FROM ZBOUNDINGBOX " +
                " left join zguide on zguide.zisselected=1 " +
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " left join ZLANGUAGE LANGUAGE on case when " + USER_LANGUAGE_CONDITION + "==1  then LANGUAGE.ZUSERLANGUAGE =1 "
                + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + SqlFragments.whereFragment("ZBOUNDINGBOX.ZMODELID") +
                SqlFragments.joinFragment("ZBOUNDINGBOX.ZMODELID") +
                " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                " WHERE " + " zguide.zidmtrip>0 " + " AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL " +
                " AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL "
                + " AND ( " + ((withGuide ? " ZBOUNDINGBOX.zmodeltype = 'guide' "
                    + " and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip OR " : "")
                    + "  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1"
                    + " THEN " +
                    " ZBOUNDINGBOX.zmodeltype ='city_area' "
                    + " and CITYAREA.zparentregion=(select zidmtrip from zcity where zcity.zguide=zguide.zidmtrip) "
                    + " ELSE " +
                    "CASE WHEN ZGUIDE.ZHASCITYFILTER == 1"
                    + " THEN " +
                    " ZBOUNDINGBOX.zmodeltype ='city' "
                    + " and CITY.zguide=zguide.zidmtrip "
                    + " ELSE " +
                    "ZBOUNDINGBOX.zmodeltype ='guide' "
                    + " END "
                    + " END ) "
                    + " ORDER BY " +
                    " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 and ZBOUNDINGBOX.zmodeltype =='guide' " +
                    " then 1 else 2 end asc" +
                    " , ZBOUNDINGBOX.zistopten DESC  "
                    + ",(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 " +
                    " THEN cityarea.zposition " +
                    " ELSE city.zposition " +
                    " END) ASC "
                    + " , ZBOUNDINGBOX_TILE  ASC ")
                , null);
            // In the free-guide V4 mode (withGuide on) the guide row, not the main city, is marked
            // as current.
            boolean v4 = AppSettings.isFreeGuideV4(database.context) && withGuide;
            if (cursor != null) {
                // Moves the cursor before the first row so that the moveToNext in the loop reads
                // every row.
                cursor.moveToPosition(-1);
            }
            // The fixed Tripoli and Benghazi entries come first. Each uses its string resource id
            // as both of its ids, is marked top ten and current, and has no center and zoom 1.
            if (withPhysicalCities) {
                String tripolyName = database.context.getString(R.string.Tripoli);
                CityListDialog.CityItem item = new CityListDialog.CityItem(true, tripolyName, R.string.Tripoli,
                    R.string.Tripoli,
                    true, false, false, null, 1);
                list.add(item);
                String bengazhi = database.context.getString(R.string.Benghazi);
                item = new CityListDialog.CityItem(true, bengazhi, R.string.Benghazi,
                    R.string.Benghazi,
                    true, false, false, null, 1);
                list.add(item);
            }

            boolean hasMain = false;

            // Each row becomes one item, in the SQL order.
            while (cursor != null && cursor.moveToNext()) {
                int cityId = cursor.getInt(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
                String type = cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE"));
                boolean topTen = cursor.getInt(cursor.getColumnIndex("ZBOUNDINGBOX_ZISTOPTEN")) == 1;
                String title = cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_TILE"));
                // outside a free guide (V4) the first main city is marked as current
                boolean current = false;
                // Only the first main row is marked current. If the main flags run 0, 1, 1, only
                // the second row is marked.
                if (!v4 && !hasMain) {
                    int mainInt = cursor.getInt(cursor.getColumnIndex("ZISMAIN_ZCITY"));
                    boolean main = mainInt == 1;
                    hasMain = main;
                    current =  main;
                }
                // in a free guide (V4) the guide row is marked as current
                if (!current) {
                    current = v4 && "guide".equalsIgnoreCase(type);
                }
                boolean city = "city".equalsIgnoreCase(type);
                boolean guide = "guide".equalsIgnoreCase(type);

                double centerLat = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
                double centerLon = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
                // Unlike fromCursor, this does not check the center values against -500.
                a_2 center = new a_2(centerLat, centerLon);
                double minZoom = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMINZOOM"));
                // Rounded up, as minZoom is in fromCursor.
                int zoom = new BigDecimal(minZoom).setScale(0, BigDecimal.ROUND_CEILING).intValue();
                CityListDialog.CityItem item = new CityListDialog.CityItem(topTen, title,
                    cityId, cityId, current, city, guide, center, zoom);
                list.add(item);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Returns "" for a blank SKU or 'ghost_city', when nothing is found, or on error. The guide is
     * matched by SKU and left-joined to its own 'guide' box, so a guide without such a box yields
     * a null package.
     */
    public static String getMapPackage(String guideSku, Database database) {
        if (CommonUtils.isBlank(guideSku) || "ghost_city".equalsIgnoreCase(guideSku)) {
            return "";
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
            " select zmappackage from zguide " +
                " left join zboundingbox on zguide.zidmtrip=zmodelid and zboundingbox.zmodeltype= ? " +
                " where zguide.zsku= ? ", new String[] {"guide", guideSku});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return "";
    }

    /**
     * False for a null point; otherwise delegates to containsPoint.
     */
    public final boolean containsGeoPoint(a_2 geoPoint) {
        return geoPoint != null && containsPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * The point must first pass MapUtils.isValidCoordinate. The min bounds are exclusive and the
     * max bounds inclusive: for latitudes 30 to 34, 30 is outside and 34 is inside.
     */
    public final boolean containsPoint(double latitude, double longitude) {
        return MapUtils.isValidCoordinate(latitude, longitude) &&
            latitude > minLatitude && latitude <= maxLatitude &&
            longitude > minLongitude && longitude <= maxLongitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox && (((BoundingBox) o).cityId == cityId);
    }

    @Override
    public String toString() {
        // The leading min latitude has no label.
        return minLatitude + " latmax " + maxLatitude + " lonmin " + minLongitude + " lonmax " + maxLongitude;
    }

    /**
     * On the first call with a blank tile, name is copied into tile. Later changes to name are not
     * seen once tile is set.
     */
    public final String getTile() {
        if (CommonUtils.isBlank(tile)) {
            tile = name;
        }
        return tile;
    }

    /**
     * Both ends are inclusive here and there is no coordinate validity check. So latitude 30 is
     * inside a box from 30 to 34 here but outside it in containsPoint.
     */
    public final boolean containsLocation(Location location) {
        return (location != null
            && minLatitude <= location.getLatitude() && maxLatitude >= location.getLatitude()
            && minLongitude <= location.getLongitude()  && maxLongitude >= location.getLongitude());
    }

    /**
     * Corners are top-left (max latitude, min longitude) and bottom-right (min latitude, max
     * longitude), the reverse of the SKBoundingBox constructor above.
     */
    public final SKBoundingBox toSkBox() {
        return new SKBoundingBox(maxLatitude, minLongitude, minLatitude, maxLongitude);
    }
}
