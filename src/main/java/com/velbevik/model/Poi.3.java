package com.velbevik.model;

import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.net.ImageUrls;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2
{
    public int id;
    public int shareId;

    /**
     * Server-side id. 0 marks a POI created on the device.
     */
    public int mTripId;
    public int cityId;
    /**
     * Local id as text, sent as "id_local".
     */
    public String iphonePoiId;

    public int categoryId;
    public int subjectId;
    public String categoryName;
    public String poiName;
    public String houseNumber;
    public String street;
    public String zip;
    public String municipality;
    public String description;

    public String poiPhone;
    public String fax;
    public String email;
    public String homepage;
    public String picture;
    public String code;
    /**
     * Rating defaults to 1 until it is read from a cursor.
     */
    public float rating = 1.00f;
    public int numberOfVotes;

    public boolean favorite;
    public boolean active2;
    public boolean usedInTrip;

    public long createdAt;
    public int maxGuests;

    public boolean isShared = false;
    public boolean isPrivate = false;
    public int cityAreaId;
    public boolean alreadySuggested;

    public static Cursor querySubjectPois(String subjectPoiSql, a_2 coremapGeoPoint, Database database)
    {
        try
        {
            // Advertising, coupon, free_text and activity subjects are excluded, as are inactive
            // or hidden POIs. Hidden is treated as 0 when it is null.
            String whereSql =
                " zguide.zisselected=1 "+
                    " AND  zsubject.ZISACTIVE=1 and zsubject.ztype != 'advertising' " +
                    "AND zsubject.ztype != 'coupon' AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity' "+
                    " AND ZPOI.ZISACTIVE=1 "+
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
                    " AND "+
                    SqlFragments.subjectCondition(subjectPoiSql)+
                    " GROUP BY _id";

            return database.query(
                    "zsubject",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                        " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                        " left join zcity city on zguide.zidmtrip=city.zguide " +
                        " left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip " +
                        " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                        " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                        " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                        " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                        " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                        " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                        SqlFragments.joinOnPoi("ZPOI.zidmtrip")+
                        " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                        SqlFragments.joinOnCategory("ZPOI.ZCATEGORY")+
                        SqlFragments.joinOnCityArea("ZPOI.ZCITYAREA")+
                        " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                        " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                        " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                        " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                    PoiQueries.columnsWithDistance(coremapGeoPoint, PoiQueries.subjectPoiColumns),
                    whereSql,
                    new String[]{}, null
            );
        } catch (Throwable t) {
            // On any failure the caller gets null instead of a cursor and must check for it.
            AppUtils.logError(t, false);
            return null;
        }
    }

    /**
     * Adds, as JSON, the user's own POIs that were never shared or changed since they were shared.
     */
    public static void addUnsharedPois(JSONArray result, Database database)
    {
        Cursor c=null;
        try
        {
            c = database.query(
                "ZPOI",
                " left join zguide on zguide.zisselected=1 "+
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "+
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.leftJoinCityArea("ZPOI.zcityarea")+
                    SqlFragments.leftJoinCity("ZPOI.ZCITY") +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                    " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
                    " left join ztrip on ztrip.zismain=1 "+
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip and " +
                    "case " +
                    "when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                    "else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                    "else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "+
                    " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE "+
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                PoiQueries.sharePoiColumns,
                "ZPOI.zidmtrip=0 and CITY.zguide=zguide.zidmtrip " +
                    "AND ZSUBJECT.ZIDMTRIP>0 " +
                    "AND ((ZPOI.zidShare is null OR ZPOI.zidShare <1) " +
                                 "OR (ZPOI.zidShare >0 AND ZPOI.zupdatedAt >0 AND ZPOI.zupdatedAt > ZPOI.zsharedAt))",
                 new String[]{}, "ZPOI.z_pk"
             );

            // When the query itself throws, the error is logged and result is left with whatever
            // rows were already added.
            while (c!=null && c.moveToNext()) {

                Poi poi=new Poi(c.getInt(c.getColumnIndex("_id")));

                poi.mTripId = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));
                poi.setLatitude(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")));
                poi.setLongitude(c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")));

                poi.zip = c.getString(c.getColumnIndex("ZA_ZZIP"));
                poi.street = c.getString(c.getColumnIndex("ZA_ZSTREET"));
                poi.houseNumber = c.getString(c.getColumnIndex("ZA_ZHOUSE_NUMBER"));
                poi.poiPhone = c.getString(c.getColumnIndex("ZA_ZPHONE"));
                poi.rating = c.getFloat(c.getColumnIndex("ZA_ZRATING"));


                poi.poiName = c.getString(c.getColumnIndex("ZA_ZNAME"));
                poi.picture = c.getString(c.getColumnIndex("ZA_ZPICTURE"));
                poi.favorite = (1 == c.getInt(c.getColumnIndex("ZA_ZFAVORITE")));
                poi.fax = c.getString(c.getColumnIndex("ZA_ZFAX"));
                poi.categoryId = c.getInt(c.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
                poi.subjectId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                poi.zip = c.getString(c.getColumnIndex("ZA_ZZIP"));
                poi.municipality=c.getString(c.getColumnIndex("ZA_ZMUNICIPALITY"));
                poi.categoryName = c.getString(c.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.cityAreaId = c.getInt(c.getColumnIndex("ZA_ZCITYAREA"));
                poi.cityId = c.getInt(c.getColumnIndex("ZA_ZCITY"));
                poi.email = c.getString(c.getColumnIndex("ZA_ZEMAIL"));
                poi.usedInTrip = (c.getInt(c.getColumnIndex("ZA_ZUSEDINTRIP")) == 1);
                poi.homepage = c.getString(c.getColumnIndex("ZA_ZHOMEPAGE"));
                poi.numberOfVotes = c.getInt(c.getColumnIndex("ZA_ZNUMBEROFVOTES"));
                poi.description = c.getString(c.getColumnIndex("ZDESCRIPTION_ZTEXTHTML"));

                // Without a city, the POI is reported under the one taken from the bounding box (1 if there is none)
                if ( poi.cityId <= 0 ) {
                    // The bounding box is loaded again for every row without a city, not once per
                    // call.
                    BoundingBox boundingBox = BoundingBox.load(database);
                    if( boundingBox!=null ) {
                        // The fallback city id goes into maxGuests, because toJson2 writes
                        // maxGuests as "city_id". When cityId is positive, maxGuests stays 0 and
                        // the JSON carries city_id 0.
                        poi.maxGuests=boundingBox.cityId;
                    } else {
                        poi.maxGuests=1;
                    }
                }


                poi.iphonePoiId = c.getString(c.getColumnIndex("ZA_ZIDLOCAL"));
                // The ZMANUALLYDELETEDFROMTRIP flag is stored in isShared and is emitted by
                // toJson2 as "manuallyDeletedFromTrip", not as a sharing state.
                poi.isShared = c.getInt(c.getColumnIndex("ZA_ZMANUALLYDELETEDFROMTRIP")) == 1;
                poi.isPrivate = c.getInt(c.getColumnIndex("ZA_ZISPRIVATE")) == 1;
                poi.shareId = c.getInt(c.getColumnIndex("ZA_ZIDSHARE"));
                poi.alreadySuggested = c.getInt(c.getColumnIndex("ZA_ZALREADYSUGGESTED")) == 1;

                // This overwrites the categoryId read from ZA_ZCATEGORY_ZIDMTRIP above, so the
                // joined ZCATEGORY id is the value that reaches the JSON.
                poi.categoryId=c.getInt(c.getColumnIndex("ZCATEGORY_ZIDMTRIP"));
                // toJson2 returns null if a put fails, and in that case a null element is appended
                // to result.
                result.put( poi.toJson2() );
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.close(c);
        }
    }

    private JSONObject toJson2()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("id_local", this.iphonePoiId);

            // "id" is sent only for POIs that already have a share id, so new POIs are identified
            // by id_local alone.
            if(shareId > 0)
                jsonObject.put("id", this.shareId);

            jsonObject.put("subject_id", this.subjectId);
            jsonObject.put("category_id", this.categoryId);
            // createdAt is never read from the cursor in addUnsharedPois, so this always writes 0
            // there.
            jsonObject.put("created_at", this.createdAt);
            // "city_id" is taken from maxGuests, which is set only when the row has no city. For a
            // POI with cityId 12 this writes 0, not 12.
            jsonObject.put("city_id", maxGuests);
            jsonObject.put("name", this.poiName);
            jsonObject.put("latitude", this.getLatitude());
            jsonObject.put("longitude", this.getLongitude());
            jsonObject.put("house_number", this.houseNumber);
            jsonObject.put("street", this.street);
            jsonObject.put("zip", this.zip);
            jsonObject.put("phone", this.poiPhone);
            jsonObject.put("email", this.email);
            jsonObject.put("isPrivate", isPrivate);
            jsonObject.put("usedInTrip", usedInTrip);
            jsonObject.put("alreadySuggested", alreadySuggested);
            jsonObject.put("manuallyDeletedFromTrip", isShared);
            jsonObject.put("description", description);

            return jsonObject;

        } catch (JSONException localJSONException) {
            return null;
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryPoisBySku(String skuSql, Database database) {
        Cursor localCursor=null;
        try {
            localCursor = database.query(
                    "ZPOI",
                    " left join zguide on zguide.zisselected=1 " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                            " LEFT JOIN zsubject ON ZCATEGORY.zsubject=zsubject.zidmtrip" +
                            " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE " +
                            " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                            " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                            " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + SqlFragments.joinOnCity("zpoi.zcity"),

                    new String[]{
                            "distinct(ZPOI.Z_PK) AS _id",
                            "ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER",
                            "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL",
                            "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
                            "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                            "ZPOI.ZEMAIL AS ZA_ZEMAIL",
                            "ZPOI.ZSTREET AS ZA_ZSTREET",
                            "ZPOI.ZNAME AS ZA_ZNAME",
                            SqlFragments.pictureColumn() + " AS ZA_ZPICTURE",
                            "ZPOI.ZZIP AS ZA_ZZIP",
                            "ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML",
                            "ZPOI.ZPHONE AS ZA_ZPHONE",
                            "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
                            "ZSUBJECT.ZIDMTRIP AS ZIDMTRIP",
                            "ZPOI.ZSUBJECT AS ZA_ZSUBJECT",
                            "ZPOI.ZFAX AS ZA_ZFAX",
                    },
                    "(city.ZSKU is null OR city.ZSKU=0 OR city.ZSKU = '" + String.valueOf(skuSql).replace("'", "''") + "') AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null) AND (ZPOI.zidmtrip=0 OR ZPOI.zidmtrip is null) AND (ZPOI.zisprivate=0 OR ZPOI.zisprivate is null)",
                    null,
                    null
            );
        } catch(Throwable t) {
            // On failure this returns null. If the failure came after the query, it returns
            // whatever cursor had already been assigned.
            AppUtils.logError(t, false);
        }
        return localCursor;
    }


    /**
     * Unlike the other queries, this one has no try/catch, so query errors reach the caller.
     */
    public static Cursor queryMunicipalities(Database database, int subjectId)
    {
        Cursor localCursor
            = database.queryWithOrder("zguide" ,
                " left join zcity city on city.zguide=zguide.zidmtrip " +
                "left join zpoi on zpoi.zcity=city.zidmtrip " +
                " left join zsubject on zsubject.zidmtrip=zpoi.zsubject ",
                new String[] { " distinct( ifnull( ZPOI.zmunicipality , '"+database.context.getString(R.string._none_)+"')  ) AS ZA_ZMUNICIPALITY" },
                " zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " + SqlFragments.subjectFilter(subjectId, "ZPOI.zsubject"),
            new String [] {},
            " ZPOI.ZMUNICIPALITY asc ", false);
        return localCursor;
    }

    public static Integer[] querySubjectAndPoiIds(Database database, int poiId)
    {
        Cursor localCursor = null;
        try
        {
            // Negative ids return null without querying. Id 0 is still queried.
            if( poiId < 0 ){
                return null;
            } else {
                String sql =
                        " SELECT zpoi.zsubject, ZPOI.z_pk FROM ZPOI " +
                                " WHERE " +
                                " ZPOI.zisactive=1 AND ZPOI.zidmtrip="+poiId+" LIMIT 1";
                localCursor = database.rawQuery(sql, (String[]) null);
                if (localCursor != null && localCursor.moveToFirst()) {
                    return new Integer[]{localCursor.getInt(0), localCursor.getInt(1)};
                } else {
                    return null;
                }
            }
        }
        catch (Throwable t)
        {
            AppUtils.logError(t, false);
        }
        finally
        {
            // The cursor is closed in finally, even on the early returns inside try.
            AppUtils.close(localCursor);
        }
        return null;
    }


    /**
     * Only the first matching row is used. If the POI has no picture, the LEFT JOIN yields id 0
     * (getInt on NULL) and a null filename, and both are passed on to buildImageUrl.
     */
    public static String queryPicturePath(Database database, int poiId)
    {
        Cursor localCursor = null;
        try
        {
            if( poiId < 0 ){
                return null;
            } else {
                String sql = " SELECT  ZPICTURE.ZIDMTRIP, zpicture.zimagefilename FROM ZPOI " +
                " LEFT JOIN zpicture ON zpicture.zidmtrip=zpoi.zpicture WHERE " +
                        " ZPOI.zidmtrip=" + poiId;
                localCursor = database.rawQuery(sql, (String[]) null);
                if (localCursor != null && localCursor.moveToFirst()) {
                    return ImageUrls.buildImageUrl(localCursor.getInt(0), localCursor.getString(1));
                } else {
                    return null;
                }
            }
        }
        catch (Throwable t)
        {
            AppUtils.logError(t, false);
        }
        finally
        {
            AppUtils.close(localCursor);
        }
        return null;
    }

}
