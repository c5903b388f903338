/*
 * Provides static SQL helpers over the app Database for the zcity table's zismain flag and for
 * city and guide names and SKUs tied to the selected guide. Every helper catches Throwable and
 * logs it, and then returns a default: true, false, an empty string, an empty list or a null
 * cursor. setMainCity must clear the flag on the bounding-box-matched cities before it sets the
 * flag on the requested one. The instance field only takes part in equals.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

public final class CityQueries {

    /**
     * The only instance state, and equals compares only this value.
     */
    public int cityId;

    /**
     * Returns true even when the update throws, so the result cannot signal failure.
     */
    public static boolean resetMainCity(Database database) {
        try {
            AppSettings.setFreeGuideV4(database.context, false);
            // With cityAreaFilter on, cities whose parent region is a selected-guide city keep their
            // flag; otherwise only those cities themselves keep it.
            if (GuideCache.get(database.context).cityAreaFilter)
                database.execSQL(" update zcity set zismain=0 where zcity.zparentregion not in (" +
                        "  select zcity.zidmtrip" +
                        " from zguide" +
                        "   left join zregiontype on zregiontype.zsku= 'city'" +
                        "   left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype" +
                        "   where zguide.zisselected=1 and zcity.zidmtrip is not null" +
                        " )");
            else
                database.execSQL(" update zcity set zismain=0 where zidmtrip not in (" +
                        "  select zcity.zidmtrip" +
                        " from zguide" +
                        "   left join zregiontype on zregiontype.zsku= 'city'" +
                        "   left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype" +
                        "   where zguide.zisselected=1 and zcity.zidmtrip is not null" +
                        " )");
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        // Reached after a logged exception too, leaving the flags as they were before the failed
        // statement.
        return true;
    }

    public static boolean setMainCity(Database database, int cityId) {
        // Zero and negative ids are rejected before any table is touched.
        if (cityId <= 0)
            return false;
        boolean updated = false;
        final ContentValues values = new ContentValues();
        try {
            // Two passes over the table: this first update clears the flag, and the second sets it
            // on cityId.
            values.put("zismain", "0");
            // The subquery only considers the selected guide and bounding boxes with both max
            // coordinates present. With the city-area filter on, it picks city areas whose parent
            // is the guide's city. With the city filter on, it picks the guide's cities. Otherwise
            // it matches guide-type boxes.
            database.update("zcity", "zidmtrip IN (" +
                    "  SELECT CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN CITYAREA.zidmtrip else CITY .zidmtrip end" +
                    "   FROM ZBOUNDINGBOX" +
                    "  LEFT JOIN zguide ON zguide.zisselected = 1" +
                    "  LEFT JOIN zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku =  'city_area'" +
                    "  LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip = ZBOUNDINGBOX.ZMODELID" +
                    "   AND CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP" +
                    "  LEFT JOIN zregiontype CITYREGIONTYPE ON CITYREGIONTYPE.zsku =  'city'" +
                    "  LEFT JOIN ZCITY CITY ON ZBOUNDINGBOX.ZMODELID = CITY.zidmtrip" +
                    "   AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP" +
                    "  WHERE " +
                    " zguide.zidmtrip > 0 " +
                    "   AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL" +
                    "   AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL" +
                    "    AND (" +
                    "  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1" +
                    "  THEN ZBOUNDINGBOX.zmodeltype = 'city_area' " +
                    "   AND CITYAREA.zparentregion = (" +
                    "  SELECT zidmtrip" +
                    "  FROM zcity" +
                    "  WHERE zcity.zguide = zguide.zidmtrip" +
                    "  ) " +
                    " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1" +
                    "  THEN ZBOUNDINGBOX.zmodeltype =  'city' " +
                    "   AND CITY.zguide = zguide.zidmtrip" +
                    "  ELSE ZBOUNDINGBOX.zmodeltype = 'guide' " +
                    " END" +
                    "  END" +
                    " )" + " )", values);
            values.put("zismain", "1");
            // The int id is concatenated straight into the clause. updated is true only when a row
            // with that id exists, so for a missing id 42 the flags are already cleared and false
            // is returned.
            updated = database.update("zcity", "zidmtrip=" + String.valueOf(cityId), values) > 0;
            AppSettings.setFreeGuideV4(database.context, false);
            // The stored user currency is reset to null each time the main city changes.
            GuideCache.get(database.context).setUserCurrency((CurrencyInfo) null);

        } catch (Throwable e) {
            // A failure after the first update leaves the matched flags cleared with none set. A
            // failure after the second update still returns true.
            AppUtils.logException(e, false);
        }
        return updated;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof CityQueries && ((CityQueries) o).cityId == cityId;
    }

    /**
     * Returns an empty string when the POI has no row or the query fails.
     */
    public static String poiCityName(Database database, int poiId) {
        Cursor cursor = null;
        String f = "";
        try {
            // The first column picks the name by guide filter: the city-area translation or city
            // name, then the city translation or name, then the guide translation or name. The
            // language is the user language when its code appears in the guide's language
            // configuration, otherwise that configuration's default language. The second column is
            // selected but never read.
            cursor = database.rawQuery(" SELECT " +
                    "( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
                    "THEN " + PoiQueries.coalesceColumns("CITYAREATRANSLATION.zname", "city.zname") /*city_area name*/ +

                    " ELSE " +
                    " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1" +
                    " THEN " + PoiQueries.coalesceColumns("CITYTRANSLATION.zname", "city.zname") +
                    " ELSE " + PoiQueries.coalesceColumns("GUIDETRANSLATION.zname", "zguide.zname") +
                    " END " +
                    " end), " + PoiQueries.coalesceColumns("CITYAREATRANSLATION.zname", "city.zname") +
                    " FROM ZPOI " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == ( " +
                    " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode )" +
                    " LIMIT 1 " +
                    " ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    " LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP AND GUIDETRANSLATION.zlanguage = LANGUAGE.ZCODE " +
                    SqlFragments.joinCity("ZPOI.ZCITY") +
                    SqlFragments.joinCityArea("ZPOI.ZCITYAREA") +
                    " WHERE ZPOI.z_pk=" + poiId, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row's first column is used.
                f = cursor.getString(0);
                //city or trip name
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return f;
    }

    /**
     * Returns an empty list on failure. Because of the LEFT JOIN, a guide with no cities yields
     * one row, and its null SKU is added to the list.
     */
    public static ArrayList<String> citySkus(Database database, String guideSku) {
        Cursor cursor = null;
        ArrayList<String> ar = new ArrayList<>();
        try {
            cursor = queryCitySkus(database, guideSku);
            // The null check covers queryCitySkus returning null after a logged failure.
            while (cursor != null && cursor.moveToNext())
                ar.add(cursor.getString(0));
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return ar;
    }

    private static Cursor queryCitySkus(Database database, String guideSku) {
        try {
            // The guide SKU is bound as a parameter, not concatenated.
            return database.rawQuery(" SELECT zcity.ZSKU FROM zguide" +
                    " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip" +
                    " WHERE zguide.zsku= ?", new String[]{guideSku});
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    /**
     * Despite the name, this returns the SKU of the selected guide's city-type city, falling back
     * to the guide's own SKU, or an empty string when no guide is selected.
     */
    public static String selectedCityName(Database database) {
        Cursor cursor = null;
        String particularCityName = "";
        try {
            cursor = database.rawQuery(" SELECT " + PoiQueries.coalesceColumns("zcity.ZSKU", "zguide.ZSKU") +
                    " FROM zguide" +
                    " LEFT JOIN zregiontype ON zregiontype.zsku='city'" +
                    " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype" +
                    " WHERE zguide.zisselected=1 ", null);
            // If several rows match, only the first is used.
            if (cursor != null && cursor.moveToFirst())
                particularCityName = cursor.getString(0);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return particularCityName;
    }

}
