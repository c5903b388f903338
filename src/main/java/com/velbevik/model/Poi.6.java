package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2 {

    public float rating = 1.0F;

    public boolean active2;

    public int poiId;

    public int cityAreaId;

    public boolean showRating = true;

    public String address2;

    public String remark;

    public String homepage;

    public boolean active3;

    public String code;

    public static Cursor querySharePois(Database database, int shareId) {
        // Share ids are positive; zero or a negative value returns null without touching the
        // database.
        if (shareId <= 0)
            return null;
        try {
            String sql = "SELECT ZPOI.z_pk AS _id, zsubject.zsymbol AS ZSYMBOL, " + PoiQueries.localizedPoiNameColumn() +
                    ", ZSUBJECT.ZTYPE AS ZTYPE " +
                    ", ZUSER_POI_RELATIONS.ZPOI_SHARE_ID AS ZA_ZIDSHARE" +
                    ",ZPOI.zidmtrip AS ZA_ZIDMTRIP" +
                    " FROM ZUSER_POI_RELATIONS" +
                    " left join zguide on zguide.zisselected=1 " +

                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +

                    " LEFT JOIN ZPOI ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION=ZPOI.zidmtrip" +
                    " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject " +
                    SqlFragments.joinOnPoiId("ZPOI.ZIDMTRIP") +
                    " WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = " + shareId +
                    " order by ZUSER_POI_RELATIONS.zposition asc";
            // The caller owns the returned cursor and must close it; any failure is logged and
            // yields null.
            return database.rawQuery(sql, null);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    public static boolean clearFavorite(Database database, int poiId) {
        return updateFavorite(database, false, poiId);
    }

    /**
     * Sets or clears zfavorite as 1 or 0 on the row whose z_pk equals poiId. Returns true only
     * when at least one row changed, so a missing row or a non-positive id gives false.
     */
    public static boolean updateFavorite(Database database, boolean flag, int poiId) {
        if (poiId <= 0) {
            return false;
        }

        boolean res = false;
        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", Integer.valueOf(flag ? 1 : 0));
            // poiId is an int, so building the selection by concatenation adds only digits.
            res = database.update("ZPOI", "z_pk=" + poiId, values) > 0;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return res;
    }

    public static Cursor queryTripPois(Database db, String categories, int currentTripId, String sortStr, boolean showPoisOnTheRoad, a_2 location, boolean showOnTouring) {
        // showOnTouring is accepted but not passed on; the "before" point comes from flag true and
        // the "after" point from flag false.
        return queryPoisInArea(db, categories, currentTripId,
                findCurrentVisitLocation(db, true),
                findCurrentVisitLocation(db, false), sortStr, showPoisOnTheRoad, location);
    }

    // POIs not yet used in the trip that lie around either of the two given points
    private static Cursor queryPoisInArea(Database database, String categories, int currentTripId, a_2 geoPoint1, a_2 geoPoint2,
                                          String sortStr, boolean showPoisOnTheRoad, a_2 location) {
        // Both neighbouring visits must exist; on the first or last period of the day one side has
        // no visit and the method returns null rather than searching around a single point.
        if (geoPoint1 == null || geoPoint2 == null) {
            return null;
        }

        try {
            Cursor cursor = null;

            // Both boxes use the same 500.0 passed to MapUtils.boundingBox; a POI matches if it
            // falls inside either box, so the result covers the area around the previous and the
            // next visit.
            BoundingBox bottomLeftCorner1 = MapUtils.boundingBox(geoPoint1, 500.0);
            BoundingBox bottomLeftCorner2 = MapUtils.boundingBox(geoPoint2, 500.0);
            String[] projection = PoiQueries.poiCaseProjection;
            final String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.joinOnPoiId("ZPOI.ZIDMTRIP") +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.joinOnCategory("ZPOI.ZCATEGORY") +
                    SqlFragments.joinOnCityArea("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " LEFT JOIN ztrip ON ztrip.zismain=1" +
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            java.lang.String sql1 = " (ZPOI.ZLATITUDE BETWEEN " + bottomLeftCorner1.minLatitude + " AND " + bottomLeftCorner1.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + bottomLeftCorner1.minLongitude + " AND " + bottomLeftCorner1.maxLongitude + ")";
            java.lang.String sql2 = "  ( ZPOI.ZLATITUDE BETWEEN " + bottomLeftCorner2.minLatitude + " AND " + bottomLeftCorner2.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + bottomLeftCorner2.minLongitude + " AND " + bottomLeftCorner2.maxLongitude + ")";
            // ZA_ZUSEDINTRIP is not defined in the joins here, so it must come from the projection
            // in PoiQueries.poiCaseProjection; renaming that alias breaks this filter.
            String whereClause = " zguide.zisselected=1  AND zsubject.zidmtrip =" + currentTripId + " AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND  ZA_ZUSEDINTRIP!=1 " +
                    (CommonUtils.isEmpty(categories) ? "" : " AND " + SqlFragments.categoryCondition(categories)) +
                    " and zcategory.ZISSELECTED=1  AND ( " + sql1 + " OR " + sql2 + " ) " +
                    PoiQueries.orderClauseWithLocation(sortStr, location, showPoisOnTheRoad, database.context.getString(R.string.Others));
            // The empty argument array matches the absence of "?" placeholders; all values are
            // already inlined in the clause.
            cursor = database.query("zsubject", joins, projection, whereClause, new String[]{}, null);
            return cursor;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    // Location of the nearest visit before (flag) or after the current period on the main trip's current day
    private static a_2 findCurrentVisitLocation(Database database, boolean flag) {
        Cursor cursor = null;
        try {
            String sql = "SELECT   ZPOI.zlatitude,        ZPOI.zlongitude   FROM ztrip        " +
                    "LEFT JOIN        ZVISIT ON ztrip.z_pk = zvisit.ztrip       " +
                    "LEFT JOIN        ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = zvisit.ZPERIODTYPE       " +
                    "LEFT JOIN        ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE = ZPERIODTYPE.zidmtrip        " +
                    "LEFT JOIN        ZPOI ON CASE WHEN ZVISIT.ZPOI > 0 THEN ZPOI.zidmtrip = ZVISIT.ZPOI ELSE CASE WHEN ZVISIT.zpoiidshare > 0 THEN ZPOI.zidshare = ZVISIT.zpoiidshare ELSE ZPOI.zidlocal = ZVISIT.zpoiidlocal END END        " +
                    "LEFT JOIN        zcity city ON city.zidmtrip = zpoi.zcity         " +
                    "LEFT JOIN        zguide ON city.zguide > 0 AND                   city.zguide = zguide.zidmtrip OR                   ( (city.zguide IS NULL OR                      city.zguide < 1) AND                     zguide.zguidetype = 'app')   " +
                    "WHERE ztrip.zismain = 1 AND ztrip.zcurrentdaynumber=zvisit.zdaynumber and        " +
                    "ZTRIP.ZISTEMPLATE!= 1 AND         zguide.ZPERIODTYPECONF = ZPERIODTYPECONFITEM.ZPERIODTYPECONF   " +
                    "AND ZPERIODTYPECONFITEM.zposition " +
                    (flag ? "<" : ">") +
                    "(                                            " +
                    "SELECT ZPERIODTYPECONFITEM.zposition                                              " +
                    "FROM ZPERIODTYPECONFITEM                                             " +
                    "WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE  = ztrip.ZCURRENTPERIOD                                             " +
                    "LIMIT 1                                        " +
                    ")  " +
                    "ORDER BY ZPERIODTYPECONFITEM.zposition," +
                    "zvisit.zorderinperiod " +
                    (flag ? "desc" : "asc") +
                    "  limit 1    ";

            cursor = database.rawQuery(sql, null);
            // No matching visit gives an empty cursor and a null result, which makes
            // queryPoisInArea return null.
            if (cursor != null && cursor.moveToFirst()) {
                return new a_2(cursor.getDouble(0), cursor.getDouble(1));
            }
            return null;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            // The cursor is closed on every path, including the early return after the coordinates
            // are read, since a_2 holds plain doubles and keeps no reference to the cursor.
            AppUtils.close(cursor);
        }
        return null;
    }

    public static Cursor queryNearbyPois(Database database, String categories, int currentTripId, String sortStr) {
        try {
            Poi poi1 = findAccommodationPoi(database);
            if (poi1 == null) {
                return null;
            }

            // The map zoom level from the settings is passed where queryPoisInArea passes a fixed
            // 500.0, so the searched area follows the user's setting.
            BoundingBox box = MapUtils.boundingBox(poi1, AppSettings2.get(database.context).zoomLevel);
            if (box == null) {
                return null;
            }

            String[] projection = PoiQueries.withDistanceColumnsFromLocation(poi1, PoiQueries.poiCaseProjection);
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.joinOnCategory("ZPOI.ZCATEGORY") +
                    SqlFragments.joinOnCityArea("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    SqlFragments.joinOnPoiId("ZPOI.ZIDMTRIP") +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " LEFT JOIN ztrip ON ztrip.zismain=1" +
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            java.lang.String latLongConditionStr = " (ZPOI.ZLATITUDE BETWEEN " + box.minLatitude + " AND " + box.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + box.minLongitude + " AND " + box.maxLongitude + ")";
            String whereClause = " zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip  " +
                    "AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    (CommonUtils.isEmpty(categories) ? "" : " AND " + SqlFragments.categoryCondition(categories)) +
                    (poi1.poiId > 0 ? " AND ZPOI.z_pk!=" + poi1.poiId : "") +
                    " and zcategory.ZISSELECTED=1 " +
                    (currentTripId > 0 ? " AND zsubject.zidmtrip = " + String.valueOf(currentTripId) : "") +
                    " AND ( " + latLongConditionStr + " ) " +
                    PoiQueries.orderClauseWithLocation(sortStr, poi1, true, database.context.getString(R.string.Others));
            // The caller owns the returned cursor; any error, a missing accommodation or a null
            // box all give null.
            return database.query("zsubject", joins, projection, whereClause, new String[]{}, null);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    // Accommodation POI of the main trip's current day
    private static Poi findAccommodationPoi(Database database) {
        Cursor cursor = null;
        String sql = " SELECT  ZPOI.Z_PK AS _id,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE" +
                " FROM ztrip " +
                " left join zguide on zguide.zisselected=1 " +
                " LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip " +
                " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype " +
                " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk   " +
                " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end " +
                " WHERE ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1" +
                " AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND zperiodtype.ZISACCOMMODATION=1" +
                " ORDER BY zvisit.zdaynumber LIMIT 1 ";
        Poi res = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                // The loop runs at most once; it reads the first row if there is one and otherwise
                // leaves res null.
                while (true) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    int idIndex = cursor.getColumnIndex("_id");
                    // The Poi constructor receives the primary key, and queryNearbyPois reads it
                    // back as poiId.
                    Poi curPoi = new Poi(cursor.getInt(idIndex));
                    int latIndex = cursor.getColumnIndex("ZA_ZLATITUDE");
                    curPoi.setLatitude(cursor.getDouble(latIndex));
                    int longIndex = cursor.getColumnIndex("ZA_ZLONGITUDE");
                    curPoi.setLongitude(cursor.getDouble(longIndex));
                    res = curPoi;
                    break;
                }
            }
            return res;
        } catch (Throwable error) {
            AppUtils.logException(error, false);
            return null;
        } finally {
            AppUtils.close(cursor);
        }
    }
}
