package com.velbevik.model;

import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.mapsforge.a.a.a_2;

/**
 * POI model whose public fields are filled by the static loaders below; each loader sets only some
 * of them, so fields it does not read keep their defaults.
 */
public class Poi extends a_2 {
    public int poiId;
    public int mtripId;
    public int subjectId;
    public String rangeType;
    public String code;
    public String address2;
    public int cityAreaId;
    public String name;
    public String picture;
    public int pictureId;
    public String homepage;
    public boolean active3;
    public boolean active2;

    /** Loads up to four popular tour POIs related to the given POI, with name, picture, id and subject. */
    public static ArrayList<Poi> loadTopTourPois(Database db, int poiIdFrom) {
        ArrayList<Poi> p = new ArrayList<Poi>();
        Cursor cursor = null;
        try {
            // The LEFT JOINs on tags, pictures, descriptions and relations can produce several
            // rows per POI. GROUP BY ZPOI.z_pk folds them into one row before LIMIT 4, so the four
            // results are four distinct POIs, picked by zpopularityrank from highest down. The
            // ZPOIRELATION.ztopoi and non-empty ZTEXTHTML conditions in WHERE drop every row whose
            // left join found nothing. This keeps only POIs related to poiIdFrom that have a
            // description in the resolved language.
            String query = " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn()
                    + " AS ZA_ZPICTURE," + PoiQueries.localizedPoiNameColumn()
                    + ",zpoi.zidmtrip ,zpoi.zsubject  FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.operationHoursJoin("ZPOI.ZIDMTRIP")
                    + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE  zguide.zisselected=1  AND zsubject.zisactive=1  AND zsubject.ztype='tour' AND city.zidmtrip=zpoi.zcity  AND zpoi.zsubject=zsubject.zidmtrip AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi =" + poiIdFrom
                    + " AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag  left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) )  GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
            // poiIdFrom is an int concatenated into the SQL, so only digits and a minus sign can
            // reach the query text.
            cursor = db.rawQuery(query, null);
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is the "_id" alias of ZPOI.Z_PK, so the object is built from the local
                // primary key, not from the zidmtrip value read below.
                Poi pp = new Poi(cursor.getInt(0));
                pp.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                pp.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                // Positional read: index 3 is zpoi.zidmtrip only while the picture column and the
                // localized name fragment add exactly one column each after _id. If either
                // fragment gains or loses a column, this index and index 4 must move with it.
                pp.mtripId = cursor.getInt(3);
                pp.subjectId = cursor.getInt(4);
                p.add(pp);
            }
        }
        catch (Throwable ex) {
            // Errors are logged and swallowed. The caller gets whatever rows were read before the
            // failure, possibly an empty list, and never null.
            AppUtils.logError(ex, false);
        }
        finally {
            // The cursor is closed on both the normal and the error path, so no open cursor leaks
            // from this method.
            if (cursor != null) {
                cursor.close();
            }
        }
        return p;
    }

    /** Queries up to four tour POIs related to the given POI; returns null for a non-positive id or on error. */
    public static Cursor queryTourPois(Database db, int poiId) {
        // Ids of zero or below return null at once, without touching the database. Callers must
        // handle a null cursor here as well as on error.
        if (poiId <= 0) return null;

        Cursor cursor = null;
        try {
            String query = " SELECT " + PoiQueries.joinColumns(PoiQueries.poiBasicProjection)
                    + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.operationHoursJoin("ZPOI.ZIDMTRIP")
                    + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE zsubject.zisactive=1 AND zsubject.ztype='tour' AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi =" + poiId
                    + " AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202)) GROUP BY ZPOI.z_pk  order by ZPOI.zpopularityrank DESC  LIMIT 4";
            cursor = db.rawQuery(query, null);
            // The cursor is returned open. The caller owns it and must close it. It is not closed
            // on the success path here.
            return cursor;

        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return null;
        }

    }

    /** Queries up to four still valid coupon POIs related to the given POI; returns null for a non-positive id or on error. */
    public static Cursor queryCouponPois(Database db, int poiId) {
        if (poiId <= 0) return null;

        Cursor cursor = null;
        try {
            // Current time, used only to compute the start of today for the coupon expiry check.
            Date dateNow = Calendar.getInstance().getTime();
            // The end-date test compares against midnight at the start of today, not the current
            // instant. For a call at 15:30, a coupon whose zendDate equals that same day's
            // midnight still passes, so coupons ending today stay listed for the whole day. A null
            // zendDate counts as having no end and always passes.
            final String queryCouponPois = " SELECT " + PoiQueries.joinColumns(PoiQueries.poiCategoryProjection)
                    + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.operationHoursJoin("zpoi.zidmtrip")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + SqlFragments.modelTagJoin("zpoi.zsubject")
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                    + " WHERE  zsubject.ztype='coupon' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi =" + poiId
                    + " AND (ZOPERATIONHOURS.zendDate >=" + CommonUtils.truncateToDay(dateNow).getTime() + " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
            // Same ownership rule as queryTourPois: the open cursor belongs to the caller, and
            // null means a non-positive id or a logged failure.
            cursor = db.rawQuery(queryCouponPois, null);
            return cursor;

        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return null;
        }

    }

    /** Loads up to four still valid coupon POIs related to the given POI, with name, picture and subject translation. */
    public static ArrayList<Poi> loadTopCouponPois(Database db, int poiId1) {
        // Unlike the query methods, this has no positive-id guard. A non-positive id still runs
        // the query and returns whatever it matches.
        ArrayList<Poi> p = new ArrayList<Poi>();
        Cursor cursor = null;
        try {
            // Same start-of-day bound as queryCouponPois, so both coupon paths treat a coupon
            // ending today as still valid.
            Date dateNow = Calendar.getInstance().getTime();
            // GROUP BY ZPOI.z_pk is needed here too, because the ZOPERATIONHOURS and tag joins can
            // yield several rows for one POI. Without it, LIMIT 4 could return fewer than four
            // distinct coupons.
            final String queryTopCouponPois = " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn()
                    + " AS ZA_ZPICTURE," + PoiQueries.localizedPoiNameColumn() + "," + PoiQueries.subjectTranslationColumn()
                    + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.operationHoursJoin("ZPOI.ZIDMTRIP")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + SqlFragments.modelTagJoin("zsubject.zidmtrip")
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN "
                    + " zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END )"
                    + " AND zmodeltag.zmodeltype='poi'"
                    + " WHERE  zsubject.ztype='coupon' AND zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi = " + poiId1
                    + " AND (ZOPERATIONHOURS.zendDate >=" + CommonUtils.truncateToDay(dateNow).getTime() + " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
            cursor = db.rawQuery(queryTopCouponPois, null);
            while (cursor != null && cursor.moveToNext()) {
                Poi pp = new Poi(cursor.getInt(0));
                pp.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                pp.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                // rangeType is reused to carry the subject translation text, not a range. Readers
                // of coupon POIs from this loader must read it that way.
                pp.rangeType = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                p.add(pp);
            }
        }
        catch (Throwable ex) {
            // Failures are logged and the partially filled list is returned; the result is never
            // null.
            AppUtils.logError(ex, false);
        }
        finally {
            // The cursor is always closed here, so the returned Poi objects hold only copied
            // values and no live cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
        return p;
    }
}
