package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiColumns;
import com.velbevik.dao.QueryJoins;
import com.velbevik.tools.DistanceFormat;
import com.velbevik.tools.StringTools;
import com.velbevik.tools.Tools;
import java.util.ArrayList;

public class Poi extends org.mapsforge.a.a.a_2 {
    public int bookingId;
    public int numberOfVotes;
    public int numberOfRooms;
    public int priceRange;
    public float rating = 1.0F;
    public int poiId;
    public int color;
    public String symbol;
    public String phone;
    public double altitude;
    public int cityId;
    public int cityAreaId;
    public String zip;
    public String municipality;
    public int categoryId;
    public String categoryName;
    public String fax;
    public String email;
    public int mtripId;
    public int shareId;
    public String localId;
    public boolean usedInTrip;
    public String address;
    public String houseNumber;
    public String homepage;
    public boolean favorite;
    public boolean isPrivate;
    public String street;
    public int subjectId;
    public String contactInfo;
    public String name;
    public boolean showRating = true;
    public String yelpUrl;
    public String description;
    public String picture;
    public boolean selected;
    public boolean hidden;

    public static Poi findPoi(int poiId, Database db) {
        return loadPoi(poiId, db);
    }

    public static Poi loadPoi(int poiId, Database db) {
        // A negative id returns null at once and no query runs, so callers get the same result as
        // for a row that is not found.
        if (poiId < 0) {
            return null;
        }
        Poi poi;
        Cursor cursor = null;

        try {
            StringBuilder sb = new StringBuilder();
            // The LANGUAGE alias uses the user language only when that language is one of the
            // selected guide's configured languages. Otherwise it uses the guide's default
            // language. Every description join below matches on LANGUAGE.ZCODE.
            sb.append(" left join zguide on zguide.zisselected=1 ")
                    .append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
                    .append(" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ")
                    .append(" left join ZLANGUAGE LANGUAGE")
                    .append(" on case when ")
                    .append(" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  )")
                    .append(" ==1  then LANGUAGE.ZUSERLANGUAGE =1 ")
                    .append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
                    .append(QueryJoins.joinPoi("ZPOI.ZIDMTRIP"))
                    .append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ")
                    .append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
                    .append(QueryJoins.joinCategory("ZPOI.ZCATEGORY"))
                    .append(QueryJoins.joinCityArea("ZPOI.ZCITYAREA"))
                    .append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
                    .append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
                    .append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
                    .append(QueryJoins.joinSubject("zsubject.zidmtrip"))
                    .append(" left join ztrip on ztrip.zismain=1 ")
                    .append(" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip")
                    .append(" and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI")
                    .append(" else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare")
                    .append(" else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ");
            // Hotel and POI descriptions are joined in the chosen language. The coalesce columns
            // fall back to the guide's default language when no text exists in the chosen one.
            sb.append(" LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP");
            sb.append(" AND zhoteldescription.zlanguage=LANGUAGE.ZCODE ");
            sb.append(" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE ");
            sb.append(" left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare  and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE ");
            sb.append(" left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal  and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ");
            // poiId is an int, so concatenating it into the where clause needs no quoting. The
            // LIMIT 1 rides on the end of the where text.
            cursor = db.query("ZPOI",
                    sb.toString(),
                    new String[]{"ZPOI.Z_PK as _id"
                            , "ZPOI.ZIDSHARE as ZA_ZIDSHARE"
                            , "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP"
                            , "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"
                            , " case WHEN zvisit.z_pk>0 then 1 ELSE 0 END as ZA_ZUSEDINTRIP"
                            , "ZPOI.ZLATITUDE as ZA_ZLATITUDE"
                            , "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE"
                            , "ZPOI.ZRATING as ZA_ZRATING"
                            , PoiColumns.name()
                            , Database.pictureColumn() + " as ZA_ZPICTURE"
                            , "ZPOI.ZCITYAREA as ZA_ZCITYAREA"
                            , "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP"
                            , "ZPOI.ZSTREET as ZA_ZSTREET"
                            , "ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER"
                            , PoiColumns.categoryName()
                            , "CITYAREA.ZNAME as ZCITYAREA_ZNAME"
                            , "ZPOI.ZFAVORITE as ZA_ZFAVORITE"
                            , "ZPOI.ZISPRIVATE as ZA_ZISPRIVATE"
                            , "ZPOI.ZPHONE as ZA_ZPHONE"
                            , "ZPOI.ZADDRESS as ZA_ZADDRESS"
                            , "ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE"
                            , "ZPOI.ZFAX as ZA_ZFAX"
                            , "ZPOI.ZZIP as ZA_ZZIP"
                            , "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY"
                            , "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY"
                            , "ZPOI.ZEMAIL as ZA_ZEMAIL"
                            , "ZVISIT.Z_PK as ZVISIT_Z_PK"
                            , "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER"
                            , "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE"
                            , "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD"
                            , "ZVISIT.ZPOI as ZVISIT_ZPOI"
                            , "ZSUBJECT.ZIDMTRIP as ZIDMTRIP"
                            , "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES"
                            , "ZPOI.ZNUMBEROFROOMS as ZA_ZNUMBEROFROOMS"
                            , "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID"
                            , "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE"
                            , "ZSUBJECT.ZSYMBOL as ZSYMBOL"
                            , "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"
                            , "ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING"
                            , "ZPOI.ZCITY as ZA_ZCITY"
                            , "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP"
                            , " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY "
                            + " FROM zhoteldescription "
                            + " WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE "
                            + " AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI) "
                            + " ) AS DESCRIPTION_HOTEL "
                            , "zvisit.zcomments as visit_comment "
                            , " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                            + " FROM ZDESCRIPTION "
                            + " WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI "
                            + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                            + " ) ) AS ZDESCRIPTION_POI_ZTEXTHTML "
                            , " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                            + " FROM ZDESCRIPTION "
                            + " WHERE ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE "
                            + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                            + " ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML "
                            , " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                            + " FROM ZDESCRIPTION "
                            + " WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL "
                            + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                            + " ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML "
                            , " GROUP_CONCAT( case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' "
                            + "then ZPOI.ZHOUSENO else '' end  "
                            + "||' '|| case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' "
                            + "then ZPOI.ZSTREET else '' end,'' )  AS ZA_ZADDRESS_PATERN"
                    },
                    "ZPOI.z_pk=" + poiId + " LIMIT 1 ",
                    new String[0],
                    null);
            // Only the first row is read. A null cursor or an empty result falls through to the
            // final return null.
            if (cursor != null && cursor.moveToFirst()) {
                // The constructor takes the row's Z_PK, not the mtrip id.
                poi = new Poi(cursor.getInt(cursor.getColumnIndex("_id")));
                poi.priceRange = cursor.getInt(cursor.getColumnIndex("ZA_ZPRICERANGE"));
                poi.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                poi.shareId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
                double lat =  (cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                double lon =  (cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                poi.setLatitude(lat);
                poi.setLongitude(lon);
                poi.zip =  cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
                poi.street = cursor.getString(cursor.getColumnIndex("ZA_ZSTREET"));
                poi.houseNumber = cursor.getString(cursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));
                poi.phone = cursor.getString(cursor.getColumnIndex("ZA_ZPHONE"));
                // This overwrites the field default of 1.0. A NULL rating reads as 0.
                poi.rating =  cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
                poi.name =  cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                // Only a stored value of exactly 1 counts as true. NULL reads as 0 and so gives
                // false.
                poi.isPrivate = cursor.getInt(cursor.getColumnIndex("ZA_ZISPRIVATE")) == 1;
                poi.favorite =  cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
                poi.fax =  cursor.getString(cursor.getColumnIndex("ZA_ZFAX"));
                poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
                poi.subjectId = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                // The color comes from the subject. A POI without a subject passes a null string
                // to parseColor.
                poi.color =  Tools.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
                poi.symbol =  cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                // When no subject config row joins, ZSHOW_RATING is NULL and reads as 0. This
                // turns the field default of true into false.
                poi.showRating =  cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1;
                poi.zip = cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
                poi.municipality =  cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
                poi.categoryName =  cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.cityId = cursor.getInt(cursor.getColumnIndex("ZA_ZCITY"));
                poi.cityAreaId = cursor.getInt(cursor.getColumnIndex("ZA_ZCITYAREA"));

                poi.email = cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));
                // The address is house number, a space, then street, with NULL, empty or literal
                // 'null' parts replaced by ''. For example, "12" and "Main St" give "12 Main St",
                // and a missing number gives " Main St" before cleaning. GROUP_CONCAT is an
                // aggregate, so the query yields a single row even when the joins multiply rows.
                poi.address =  StringTools.clean(cursor.getString(cursor.getColumnIndex("ZA_ZADDRESS_PATERN")));
                // The local id is kept as text. The share and mtrip ids are ints.
                poi.localId =  cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL"));
                // This is 1 when a visit in the main trip matches this POI by the id order used in
                // the visit join.
                poi.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
                poi.homepage = cursor.getString(cursor.getColumnIndex("ZA_ZHOMEPAGE"));
                poi.numberOfVotes = cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
                poi.numberOfRooms = cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFROOMS"));
                poi.bookingId = cursor.getInt(cursor.getColumnIndex("ZA_ZBOOKINGID"));
                // This holds the URL of the first visible source whose type is named 'yelp' for
                // this POI's mtrip id, or null when there is none.
                poi.yelpUrl =  cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
                // Descriptions are applied last, from the three coalesced description columns and
                // the hotel description column.
                poi.applyDescription(cursor);
                return poi;
            }
        } catch (Throwable e2) {
            Tools.logError(e2, false);

        } finally {
            // The cursor is closed on every path, including the early return inside the try.
            Tools.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns up to 50 active POIs of one category in the selected guide. Hidden POIs, favorites,
     * POIs already visited in the main trip, POIs removed from the trip by hand, and POIs with a
     * nonzero rating are left out. On error the rows read so far are returned, never null.
     */
    public static ArrayList<Poi> getPoisByCategory(int category, Database db) {
        ArrayList<Poi> list = new ArrayList();

        Cursor cursor = null;
            try {
                StringBuilder sb01 = new StringBuilder();
                // The POI rows come from cities of the guide, so a POI outside the selected
                // guide's cities is never listed.
                sb01.append(" left join zcity city on city.zguide=zguide.zidmtrip ");
                sb01.append(" left join zpoi on zpoi.zcity=city.zidmtrip ");
                sb01.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ");
                sb01.append(" left join ZLANGUAGE LANGUAGEDEFAULT");
                sb01.append(" on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ");
                sb01.append(" left join ZLANGUAGE LANGUAGE");
                sb01.append(" on case when ");
                sb01.append(" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  )");
                sb01.append(" ==1  then LANGUAGE.ZUSERLANGUAGE =1 ");
                sb01.append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");
                sb01.append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
                sb01.append(QueryJoins.joinCategory("ZPOI.ZCATEGORY"));
                sb01.append(" left join ztrip on ztrip.zismain=1 ");
                sb01.append(" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip");
                sb01.append(" and case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI");
                sb01.append(" else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare");
                sb01.append(" else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ");
                // ZA_ZFAVORITE and ZA_ZRATING in this clause are aliases from
                // PoiColumns.listColumns, so those columns must keep these alias names.
                StringBuilder where = new StringBuilder();
                where.append(" zguide.zisselected=1 ");
                where.append(" AND ZPOI.ZISACTIVE=1 ");
                where.append(" AND ifnull(zpoi.ZHIDDEN,0) !=1");
                where.append(" AND ZCATEGORY.zidmtrip= " + category);
                where.append(" AND zvisit.z_pk is null ");
                where.append(" AND (ZA_ZFAVORITE <> 1  OR ZA_ZFAVORITE IS NULL) ");
                where.append(" AND (ZPOI.zmanuallydeletedfromtrip=0 ").append(" OR ZPOI.zmanuallydeletedfromtrip is Null) ");
                where.append(" AND ZA_ZRATING =0 ");
                where.append(" LIMIT 0, 50");
                cursor = db.query("zguide", sb01.toString(), PoiColumns.listColumns, where.toString(), new String[0], null);
                while (cursor != null && cursor.moveToNext()) {
                    list.add(Poi.fromCursor(cursor));
                }
                return list;
            } catch (Throwable e) {
                Tools.logError(e, false);
                return list;
            } finally {
                Tools.closeCursor(cursor);
            }
    }

    // Stores the distance and its formatted text; a negative distance leaves the text empty
    public final void updateDistance(Context ctx, double distance, boolean gpsLocation) {
        // The text is cleared first, so a negative distance does not keep text from an earlier
        // call.
        this.contactInfo = "";

        // The distance is kept in the altitude field.
        this.altitude=distance;
        // For example, -1 or below leaves contactInfo empty, while 0 is formatted.
        if (distance > -1.0) {
            contactInfo = DistanceFormat.format(ctx, distance, gpsLocation);
        }
    }

    // Deletes the POI and, when that succeeds, its translations
    public static boolean existsInDatabase(int mId,int mtripId,int shareId,String localId,Database db) {
        Boolean b = false;
            try {
                String s;
                // The checks run in order of precedence: mtrip id, then primary key, then share
                // id, then local id.
                if (mtripId > 0) {
                    s = "ZPOI.zidmtrip=" + mId;
                } else if (mId > 0) {
                    s = "ZPOI.z_pk=" + mId;
                } else if (shareId > 0) {
                    s = "ZPOI.zidshare=" + shareId;
                } else
                    s = "ZPOI.zidlocal='" + String.valueOf(localId).replace("'", "''") + "'";
                
                // The second delete runs only when the first returns true. Translations are
                // matched on mId.
                b = db.delete("ZPOI", s, (String[]) null) && db.delete("ZTRANSLATION", "ZTRANSLATION.ZMODELTYPE='poi' AND ZMODELID=" + mId, (String[]) null);
            } catch (Throwable e) {
                Tools.logError(e, false);
            }
        // Returns false when an exception was logged.
        return b;
    }

}
