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
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMainMtripActivity;

import org.mapsforge.a.a.a_2;

public class Poi extends a_2
{
    /**
     * New instances start with a rating of 1.
     */
    public float rating = 1F;
    public int poiId;
    public boolean isSuggested;


    public static boolean hasCouponPoi(Database database, int poiId)
    {
        boolean hasCoupon = false;
        Cursor cursor = null;
        try
        {
            // Non-positive ids return false without running the query.
            if(poiId <= 0){
                return hasCoupon;
            }
            String columns = "SELECT zsubject.ztype";
            // The LEFT JOIN still filters, because the WHERE clause requires zsubject.ztype =
            // 'coupon'. Any returned row therefore means the POI's subject is a coupon, so only
            // the first row is checked.
            cursor = database.rawQuery(columns + " FROM ZPOI LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject WHERE ZPOI.zidmtrip="+poiId+" AND zsubject.ztype = 'coupon' ", null);
            if(cursor != null && cursor.moveToFirst()){
                hasCoupon = true;
            }
        }catch(Throwable throwable){
            AppUtils.logException(throwable, false);
        }finally{
            AppUtils.closeCursor(cursor);
        }
        return hasCoupon;
    }

    /**
     * Returns up to 4 POIs related to poiId through ZPOIRELATION, limited to the selected guide's
     * cities. The result is null for non-positive ids or on failure. Any cursor returned is open,
     * and the caller must close it.
     */
    public static Cursor getTopPois(Database database, int poiId)
    {
        Cursor pois = null;
        if(poiId <= 0){
            return pois;
        }
        try
        {
            // The LANGUAGE join uses the user's language when the selected guide's language
            // configuration lists that language's code. Otherwise it falls back to the guide's
            // default language.
            String join =" left join zcity city on city.zguide=zguide.zidmtrip " +
                    " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi="+poiId+
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")+
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk"  +
                    " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "+
                    SqlFragments.poiJoin("ZPOI.ZIDMTRIP")+
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    +" LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";
            // Higher zpopularityrank comes first.
            String sort = "ZPOI.zpopularityrank DESC";
            String columns = PoiQueries.joinColumns(PoiQueries.poiBasicProjection);

            // The excluded set holds POIs tagged 202, plus POIs carrying the tag chosen by
            // whichever of ancillary 4 or 55 is active. If neither is active, the subquery yields
            // NULL, and only tag 202 excludes.
            String where = "zguide.zisselected=1 "+
                    " AND zpoi.zcity=city.zidmtrip "+

                    //related poi's
                    " AND ZPOIRELATION.ztopoi =ZPOI.zidmtrip" +
                    " AND ZPOI.zidmtrip not in(" +
                    " select ZPOI.zidmtrip FROM ZPOI " +
                    " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'" +
                    " WHERE (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END" +
                    " FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) " +
                    " OR zmodeltag.ztag=202)" +
                    " ) GROUP BY ZPOI.z_pk order by "+sort+
                    " LIMIT 4";

            pois = database.rawQuery(
                    " SELECT "+columns +
                            " FROM zguide " +join+
                            " WHERE "+where, null);
        }
        catch(Throwable throwable)
        {
            AppUtils.logException(throwable, false);
        }
        return pois;
    }

    /**
     * Lists the reviews of the POI whose z_pk is poiId. Reviews whose name equals the localized
     * R.string.me text are excluded. The returned cursor stays open for the caller, and it is null
     * on failure.
     */
    public static Cursor getReviews(Database database, int poiId){
        Cursor reviewCursor = null;
        String where = "";
        try
        {
            where = " AND ZREVIEW.zname!='"+database.context.getString(R.string.me)+"'";
            reviewCursor = database.rawQuery
                            (" SELECT ZREVIEW.Z_PK AS _id " +
                                    ",ZREVIEW.ZNAME AS ZREVIEW_ZNAME " +
                                    ",ZREVIEW.ZIDMTRIP AS ZREVIEW_ZIDMTRIP" +
                                    ",ZREVIEW.ZTEXT AS ZREVIEW_ZTEXT" +
                                    ",ZREVIEW.ZIDSHARE AS ZIDSHARE"+
                                    ",ZREVIEW.ZCREATEDAT AS ZCREATEDAT"+
                                    ",zsource.zsourcetype AS ZSOURCETYPE_ZIDMTRIP"+
                                    " FROM zpoi "+
                                    " LEFT JOIN ZREVIEW ON zpoi.zidmtrip=zreview.zpoi "+
                                    " LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='review' AND ZSOURCE.ZMODELID=ZREVIEW.zidmtrip)"+
                                    " left join zguide on zguide.zisselected=1 "+
                                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
                                    " WHERE zpoi.z_pk="+poiId+where+
                                    " order by (CASE WHEN ZREVIEW.ZLANGUAGE= LANGUAGE.ZCODE THEN 0 else 1 END) DESC ,ZREVIEW.zupdatedat DESC "
                            , null);

        }catch(Throwable th){
            AppUtils.logException(th, false);
        }
        return reviewCursor;
    }

    /**
     * Sets zalreadysuggested on the ZPOI row with z_pk = poiId. When fileName is given, it also
     * sets the flag on every zpicture row with that image file name. Returns true only if the ZPOI
     * update touched at least one row.
     */
    public static boolean markSuggested(Database database, int poiId, String fileName){
        boolean isDone = false;
        try{
            ContentValues contentValues = new ContentValues();
            contentValues.put("zalreadysuggested","1");
            if(!CommonUtils.isEmpty(fileName)){
                // Single quotes are doubled so that a name like O'Hara stays inside the SQL
                // literal.
                database.update("zpicture", "ZIMAGEFILENAME = '"+fileName.replace("'", "''")+"'", contentValues);
            }
            // The picture update is not rolled back if this update changes no rows.
            int count = database.update("ZPOI", "z_pk="+poiId, contentValues);
            isDone = (count>0?true:false);
        }catch(Throwable th){
            AppUtils.logException(th, false);
        }
        return isDone;
    }
    /**
     * Sends two tracking views for the POI: a full path and a per-subject one. Nothing is sent for
     * non-positive ids, when no row matches, or when the activity is null or finishing.
     */
    public static void showPoiView(Database database, int poiId, BaseMainMtripActivity baseMainMtripActivity) {
        new EmptyHolder();
        Cursor getPoiListCursor = null;
        String cityName = "";
        String poiName = "";
        String poiCategory = "";
        String poiSubject = "";
        try {
            if(poiId <= 0){
                return;
            }
            String query = " SELECT zguide.zname ,zsubject.zname ,zcategory.zname ,zpoi.zname " +
                    " FROM zpoi " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " LEFT JOIN zcategory ON zcategory.zidmtrip=zpoi.zcategory " +
                    " WHERE  zguide.zisselected=1 AND zpoi.z_pk=" + poiId;
            getPoiListCursor = database.rawQuery(query, null);
            if (getPoiListCursor != null) {
                if (getPoiListCursor.moveToFirst()) {
                    if (baseMainMtripActivity != null && !baseMainMtripActivity.isFinishing()) {
                        cityName = getPoiListCursor.getString(0);
                        poiSubject = getPoiListCursor.getString(1);
                        poiCategory = getPoiListCursor.getString(2);
                        poiName = getPoiListCursor.getString(3);
                        // For example, guide "Tripoli", subject "Museums", category "History" and
                        // POI "Red Castle" give "Tripoli/Poi_View/Museums/History/Red Castle". A
                        // null column is concatenated as the text "null".
                        baseMainMtripActivity.trackView(cityName + "/" + "Poi_View" + "/" + poiSubject + "/" + poiCategory + "/" + poiName, false, true);
                        baseMainMtripActivity.trackView("/" + "Poi_View" + "/" + poiSubject, true, false);
                    }
                }
            }
        }  catch(Exception e)    {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(getPoiListCursor);
        }
    }
    /**
     * Returns the z_pk of a POI named poiName, or -1 when none is found or the query fails. Quotes
     * are doubled for the SQL literal.
     */
    public static int findPoiIdByName(Database database, String poiName){
        Cursor cursor = null;
        int poiId = -1;
        try{
            cursor = database.query("ZPOI", new String[]{"z_pk"},
                    "zname = '"+poiName.replaceAll("'", "''")+"'", null);
            if (cursor != null && cursor.getCount() > 0) {
                poiId = cursor.getInt(0);
            }
        }catch(Throwable e){
            AppUtils.logException(e, false);
        }finally{
            AppUtils.closeCursor(cursor);
        }
        return poiId;
    }
    /**
     * Same as findPoiIdByName, but matches zidlocal; -1 means not found.
     */
    public static int findPoiIdByLocalId(Database database, String poiLocalId){
        Cursor cursor = null;
        int poiId = -1;
        try{
            cursor = database.query("ZPOI", new String[]{"z_pk"},
                    " zidlocal = '"+(poiLocalId == null ? null : poiLocalId.replace("'", "''"))+"'", null);
            if (cursor != null && cursor.getCount() > 0) {
                poiId = cursor.getInt(0);
            }
        }catch(Throwable e){
            AppUtils.logException(e, false);
        }finally{
            AppUtils.closeCursor(cursor);
        }
        return poiId;
    }
    /**
     * Returns active, non-hidden POIs of the selected guide that fall inside a box around
     * worldLocation. The box size comes from the nearbyRadius setting. The result is null when
     * there is no location, no box can be built, or the query fails. The caller closes the cursor.
     */
    public static Cursor queryNearbyPois(Database database, int subjectId, a_2 worldLocation, int excludedPoiId)
    {
        if(worldLocation == null){
            return null;
        }
        Cursor getNearbyPoi = null;
        try{
            BoundingBox boundingBox = MapUtils.boundingBoxAround(worldLocation, AppSettings2.getInstance(database.context).nearbyRadius);
            if(boundingBox == null){
                return getNearbyPoi;
            }
            String[] columns = PoiQueries.withDistanceColumn(worldLocation, PoiQueries.nearbyProjection);
            // Sorting by distance is used only for a valid location; otherwise the rows come back
            // unordered.
            String sort = MapUtils.isValidLocation(worldLocation)?"ZA_ZDISTANCE DESC ":"";
            String join = " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip " +
                    " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
                    SqlFragments.poiJoin("ZPOI.ZIDMTRIP")+
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
                    SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")+SqlFragments.subjectJoin("zsubject.zidmtrip")+
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ";

            String where = " zguide.zisselected=1"+
                    (excludedPoiId > 0? " AND ZPOI.z_pk!="+excludedPoiId:"")+
                    " AND ZPOI.ZISACTIVE=1" +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
                    (subjectId> 0? " AND zpoi.zsubject = "+subjectId :"")+
                    " AND (  (ZPOI.ZLATITUDE BETWEEN "+boundingBox.minLatitude+" AND "+boundingBox.maxLatitude+
                    " AND ZPOI.zlongitude BETWEEN "+boundingBox.minLongitude+" AND "+boundingBox.maxLongitude+") ) ";

            getNearbyPoi = database.queryWithJoin("ZGUIDE", join, columns
                    , where, new String[0], sort);
        }catch(Throwable th){
            AppUtils.logException(th, false);
        }
        return getNearbyPoi;
    }
    /**
     * True when the POI has valid coordinates and some other active, visible POI lies inside the
     * nearby box around it. The POI itself is left out by poiId. A null POI or any exception gives
     * false.
     */
    public static boolean hasPoiAt(Database database, Poi pois){
        try {
            return (pois != null && MapUtils.isValidCoordinate(pois.getLatitude(), pois.getLongitude())
                    && existsOtherPoiNear(database, new a_2(pois.getLatitude(), pois.getLongitude()), pois.poiId));
        }catch(Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }
    /**
     * Same filters as queryNearbyPois, but without subject or language joins, since only existence
     * is needed.
     */
    private static boolean existsOtherPoiNear(Database database, a_2 location, int excludedPoiId){
        Cursor getArea;
        getArea = null;
        boolean exists = false;
        try{
            BoundingBox boundingBox = MapUtils.boundingBoxAround(location, AppSettings2.getInstance(database.context).nearbyRadius);
            if(boundingBox == null){
                return exists;
            }
            String join = " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip " +
                    " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip ";

            String where = " zguide.zisselected=1" +
                    " AND ZPOI.ZISACTIVE=1" +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
                    (excludedPoiId > 0 ? " AND ZPOI.z_pk!=" + excludedPoiId : "") +
                    " AND ((ZPOI.ZLATITUDE BETWEEN "+boundingBox.minLatitude+" AND "+boundingBox.maxLatitude +
                    " AND ZPOI.zlongitude BETWEEN "+boundingBox.minLongitude+" AND "+boundingBox.maxLongitude+")) ";

            // LIMIT 1 is enough because the count is only compared with zero.
            getArea = database.rawQuery(" SELECT ZPOI.z_pk FROM ZGUIDE " + join
                    + " WHERE " + where + " LIMIT 1 ", null);
            if((getArea != null ? getArea.getCount() : 0) > 0){
                exists = true;
            }
        }catch(Throwable th){
            AppUtils.logException(th, false);
        }finally{
            AppUtils.closeCursor(getArea);
        }
        return exists;
    }
}
