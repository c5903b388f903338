package com.velbevik.model;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.EventTracker;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2 {

    public int poiId;
    public String name;
    public String picture;
    public String description;
    public int categoryId;
    public boolean isPrivate;
    public String localId;
    public int cityId;
    public boolean active2;
    public int pictureId;
    public String address2;
    public String code;
    public int cityAreaId;
    
    public static Cursor queryPoisNear(int subjectId, a_2 gp, double distanceInMeters, Database db) {
        Cursor cursor = null;
        try {

            // A POI matches a picture, visit or description by the first id it has, in the order
            // server id, share id, local id. The VISIT join applies this order exactly through
            // nested CASE; the picture join ORs all three, so one POI can produce several rows.
            String inFrom = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi "
                    + " or zpoi.zidshare>0 "
                    + " and zpoi.zidshare=zpicture.zpoiidshare "
                    + " or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal) "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.joinCategory("ZPOI.ZCATEGORY") + SqlFragments.joinCityArea("ZPOI.zcityarea")
                    + SqlFragments.joinPoiName("ZPOI.ZIDMTRIP")
                    + " LEFT JOIN ztrip ON ztrip.zismain=1"
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    + " LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE "
                    + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
                    + " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "
                    + " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare "
                    + " and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "
                    + " left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal "
                    + " and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ";

            // The filter is a latitude/longitude rectangle around gp, not a circle, so corner
            // points can lie farther than distanceInMeters.
            BoundingBox bb = MapUtils.boundingBox(gp, distanceInMeters);
            // The description columns fall back to the default-language text when the
            // user-language text is missing. ZA_HAS_YELP holds the first visible yelp source URL,
            // or NULL.
            String[] columns = new String[]{"ZPOI.Z_PK as _id", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
                    "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
                    "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING", PoiQueries.poiNameColumn(),
                    "ZPOI.ZDURATION as ZA_ZDURATION", "zpicture.zimagefilename as ZA_ZPICTURE",
                    "ZPOI.ZCITYAREA as ZA_ZCITYAREA", "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
                    PoiQueries.categoryNameColumn(), "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
                    "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
                    "ZSUBJECT.ZIDMTRIP as ZIDMTRIP", "ZSUBJECT.ZSYMBOL as ZSYMBOL", "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
                    "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
                    "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
                    " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY  FROM zhoteldescription  WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE  AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI)  ) AS DESCRIPTION_HOTEL ",
                    "zvisit.zcomments as visit_comment ",
                    " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                    " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                    " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ifnull(ZPOI.zidlocal,'')!='' and  ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML "};
            // The ids and bounds are concatenated straight into the SQL. The bounds rely on Java's
            // double-to-string form, which SQLite parses as numbers.
            String where = " zsubject.zidmtrip=" + subjectId + " AND ZPOI.zsubject=zsubject.zidmtrip AND zguide.zisselected=1 " +
                    " AND ZPOI.ZISACTIVE=1 " +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND ZPOI.ZLATITUDE BETWEEN " + bb.minLatitude + " AND " + bb.maxLatitude +
                    " AND ZPOI.zlongitude BETWEEN " + bb.minLongitude + " AND " + bb.maxLongitude;
            // The caller owns the returned cursor and must close it. On any failure the method
            // returns null instead.
            cursor = db.query("zsubject", inFrom, columns, where, new String[]{}, null);

        } catch (Throwable th) {
            AppUtils.handleException(th, false);
            cursor = null;
        }
        return cursor;
    }
    
    public static SparseArray<Category> loadCategoryStats(Database db) {
        Cursor cursor = null;
        SparseArray<Category> items = new SparseArray<Category>();
        try {
            // One row per category in genius for the selected guide that has at least one active,
            // non-hidden POI in the city. SUM_DO_REGENERATE adds the durations of every favorite
            // POI not manually deleted from the trip; SUM_DO_NOT_REGENERATE adds only those with
            // no visit row.
            String subjectReductionSql = " SELECT  zcategory.zname,zcategory.zidmtrip,ZSUBJECTCONFCATEGORYITEM.ZMAX_NUM_GENIUS,ZSUBJECTCONFCATEGORYITEM.ZDURATION,ZSUBJECTCONFCATEGORYITEM.ZINTENSITY_WEIGHT," +
                    "(select sum(ZPOI.ZDURATION) from ZPOI "
                    + " WHERE  zpoi.zcity=city.zidmtrip"
                    + " AND ZPOI.ZISACTIVE=1"
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND zpoi.ZCATEGORY=zcategory.zidmtrip"
                    + " AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 "
                    + " OR ZPOI.zmanuallydeletedfromtrip is Null)) as SUM_DO_REGENERATE,"
                    + " (select sum(ZPOI.ZDURATION) from ZPOI "
                    + " LEFT JOIN ZVISIT ON case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal "
                    + " end end "
                    + " where zpoi.zcity=city.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ZPOI.zfavorite=1 "
                    + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) "
                    + " AND ZPOI.ZCATEGORY=zcategory.zidmtrip "
                    + " AND zvisit.z_pk is null ) as SUM_DO_NOT_REGENERATE " +
                    " FROM zcategory "
                    + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.zcategory=zcategory.zidmtrip"
                    + " LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFCATEGORYITEM.zsubjectconf "
                    + " left join zcity city on city.zguide=zguide.zidmtrip "
                    + " WHERE zguide.zisselected=1"
                    + " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 "
                    + "  AND         (            SELECT ZPOI.z_pk              FROM ZPOI             WHERE zpoi.zcity = city.zidmtrip AND                    ZPOI.ZCATEGORY = ZCATEGORY.ZIDMTRIP AND                    ZPOI.zisactive = 1 AND                    ifnull(zpoi.ZHIDDEN, 0) != 1             LIMIT 1        ) >      0 ";

            cursor = db.rawQuery(subjectReductionSql, null);
            while (cursor != null && cursor.moveToNext()) {
                Category cat = new Category();
                cat.name = cursor.getString(0);
                int catId = cursor.getInt(1);
                // Intensity comes from settings rather than the query, with one lookup per
                // category row.
                cat.intensity = AppSettings.getIntensity(db.database, catId);
                cat.categoryId = catId;
                cat.maxNumGenius = cursor.getInt(2);
                cat.duration = cursor.getInt(3);
                cat.intensityWeight = cursor.getInt(4);
                // A NULL sum, when no favorites match, reads as 0.
                cat.sumDoRegenerate = cursor.getInt(5);
                cat.sumDoNotRegenerate = cursor.getInt(6);
                // Keyed by category id, so a category returned twice (for example by two cities or
                // two config items) keeps only the last row read.
                items.put(cat.categoryId, cat);
            }
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.close(cursor);
        }
        return items;
    }

    public static int[] loadVoteTotals(Database db) {
        Cursor cursor = null;
        try {

            // One aggregate row over the selected guide's subjects that are in genius. A POI is
            // counted once for each matching category item row, so the sum and count grow with the
            // number of matching rows, not only with distinct POIs.
            String sql = " select sum( ZPOI.ZNUMBEROFVOTES ) ,count(ZPOI.z_pk)" +
                    " ,(  select sum( ZPOI.ZNUMBEROFVOTES ) from zpoi poi " +
                    " where  poi.zcity=city.zidmtrip AND poi.zsubject=ZSUBJECTCONFITEM.zsubject AND poi.ZISACTIVE=1 AND ifnull(poi.ZHIDDEN,0) !=1 AND poi.ZNUMBEROFVOTES>0 ) from zguide " +
                    " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF " +
                    " left join ZSUBJECTCONFITEM on ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM=ZSUBJECTCONFITEM.zidmtrip " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=ZSUBJECTCONFITEM.zsubject " +
                    " where " +
                    " zguide.zisselected=1 " +
                    " AND ZPOI.ZISACTIVE=1 " +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ";

            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Indexes 0 and 1 are the vote sum and row count over the joined rows; index 2 is
                // the per-subject vote sum limited to POIs with votes above zero. SQLite returns
                // NULL for a sum over no rows, and getInt reads that as 0.
                return new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)};
            }
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.close(cursor);
        }
        // When the query throws or returns no row the fallback has two elements, not three, so
        // callers reading index 2 must check the length first.
        return new int[]{0, 0};
    }

    public static int findSubjectId(int poiId, Database db) {
        // A negative id returns -1 without querying; -1 also means no row was found or the query
        // failed.
        if (poiId < 0) {
            return -1;
        }
        Cursor cursor = null;
        try {
            // Matches on the row's z_pk, not the server id. LIMIT is appended after the where
            // text, so it ends the statement.
            String where = "ZPOI.z_pk="+poiId+ " LIMIT 1";
            String sql = "select  ZPOI.zsubject  from ZPOI  where  "+where ;
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.close(cursor);
        }
        return -1;
    }

    public static String loadPoiName(int id, Database db) {
        Cursor cursor = null;
        try {
            String table = "ZPOI";
            String join = " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

            join+=SqlFragments.joinPoiName("ZPOI.ZIDMTRIP");
            // An inactive POI yields no row, so the result is "".
            String where = table + ".z_pk=" + id + " AND ZPOI.ZISACTIVE=1 ";
            cursor = db.query(table, join,
                    new String[]{PoiQueries.poiNameColumn()},
                    where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }

        } catch (Throwable th) {
            AppUtils.handleException(th, false);
        } finally {
            AppUtils.close(cursor);
        }

        // The empty string means unknown, inactive or failed; it is never null.
        return "";
    }

    /**
     * Returns false if any save step reports failure or anything throws. Later steps still run
     * after an earlier one fails, because the results are combined with &=.
     */
    public static boolean savePlace(Poi poi, boolean savePicture, EventTracker view, boolean flush, Database db) {
        boolean out = true;
        try {
            // Resolve the city (or city area and its parent city) from the position
            if (poi.cityId <= 0) {
                BoundingBox bb = BoundingBox.findRegion(poi, db);
                if (bb != null) {
                    if (bb.cityArea) {
                        poi.cityAreaId = bb.cityId;
                        poi.cityId = bb.parentRegion;
                    } else {
                        poi.cityId = bb.cityId;
                    }
                }
            }

            // The POI is saved before its description and picture, which are linked to it through
            // localId.
            out &= save(poi, true, flush, db.database);

            out &= ArticleDescription.saveDescription(poi.description, poi.localId, db);

            String image = poi.picture;
            // An empty or null picture name saves no picture; equalsIgnoreCase("") is just an
            // empty-string test.
            if (savePicture && image != null && !image.equalsIgnoreCase("")) {
                Picture pic = new Picture(poi);
                pic.poiLocalId = poi.localId;
                pic.imageFileName = image;
                pic.setLatitude(poi.getLatitude());
                pic.setLongitude(poi.getLongitude());
                // The picture is saved at position 0 with the POI's own coordinates.
                pic.position = 0;
                out &= Picture.savePicture(pic,false, db);
            }

            // Tracking and image sync happen only when every save step succeeded and a tracker was
            // given. Image sync starts only when the tracker is also a FragmentActivity.
            if (out && view != null) {
                String catName = Category.getCategoryName(poi.categoryId, db);
                view.trackEvent(catName, poi.isPrivate ?
                        "create_private_place"
                        : "create_public_place",
                        poi.name);

                if (view instanceof FragmentActivity) {
                    SyncLauncher.syncImages((FragmentActivity) view);
                }
            }
        } catch (Throwable th) {
            AppUtils.handleException(th, false);
        }
        return out;
    }
}
