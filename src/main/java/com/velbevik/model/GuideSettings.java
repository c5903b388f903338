/*
 * Reads the settings of the currently selected guide from the database and maps the first result
 * row into public fields. loadSettings builds one SQL query whose language joins are appended by
 * getDefaultLiguage, runs it through the dao, and copies the columns into a new instance. It
 * returns null when no guide is selected or when anything fails, and always closes the cursor.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;

public final class GuideSettings {

    public String guideName;
    public String sku;

    public boolean enabled;

    public boolean stationNames;
    public boolean hasStationNames;

    public boolean cityFilter;

    public boolean cityAreaFilter;

    /** defaults to 1000 when the db holds no positive value */
    public int arMaxDistance;

    public int pictureCount;
    
    public String userLanguage;

    public boolean genius;


    /**
     * Load from the currently selected guide.
     */
    public static GuideSettings loadSettings(MtripDao dao) {

        // HAS_ST_NAME is the key of one non-empty station name in a city of the guide, or NULL
        // when there is none. PICTURE_COUNT counts the POIs in the guide's cities whose picture is
        // not empty. The left join on ZCITY can yield one row per city, but only the first row is
        // read.
        final String sql2 = " SELECT " +
                " LANGUAGE.ZCODE AS USER_NEW_LANGUAGE," +
                " ( SELECT Z_pk FROM ZSTATIONNAME LEFT JOIN zcity ON zcity.zidmtrip=ZSTATIONNAME.zcity "
                + "WHERE  zguide.zidmtrip=zcity.zguide AND ifnull(ZSTATIONNAME. zname , '') != '' LIMIT 1 ) "
                + "AS HAS_ST_NAME , ( SELECT Z_pk FROM ZSTREETNAME LEFT JOIN zcity ON "
                + "zcity.zidmtrip=ZSTREETNAME.zcity WHERE  zguide.zidmtrip=zcity.zguide AND ifnull( "
                + "ZSTREETNAME.zname , '') != '' LIMIT 1 ) AS HAS_STR_NAME , zguide.ZHASCITYAREAFILTER AS "
                + "HASCITYAREAFILTER ,zguide.ZHASCITYFILTER AS HASCITYFILTER,zguide.ZAR_MAX_DISTANCE AS "
                + "AR_MAX_DISTANCE ,zguide.ZHASGENIUS AS HASGENIUS,(select count(ZPOI.zidmtrip) FROM ZPOI WHERE "
                + " zpoi.zcity IN (SELECT GC.zidmtrip FROM ZCITY GC WHERE GC.zguide=zguide.zidmtrip)  AND ifnull(zpoi.zpicture,'')!='' ) AS PICTURE_COUNT ,zguide.zname AS "
                + "zguide_zname ,zguide.ZSKU AS zguide_sku "
                + "FROM zguide  left join ZCITY CITY on CITY.zguide=zguide.zidmtrip "
                + getDefaultLiguage()
                + " WHERE  zguide.zisselected=1 ";

        Cursor cursor = null;
        try {
            cursor = dao.query(sql2, (String[]) null);

            // moveToFirst is false when no guide has zisselected=1, which ends in a null result.
            if (cursor != null && cursor.moveToFirst()) {
                GuideSettings gs = new GuideSettings();
                gs.guideName = cursor.getString(cursor.getColumnIndex("zguide_zname"));
                gs.sku = cursor.getString(cursor.getColumnIndex("zguide_sku"));
                gs.userLanguage = cursor.getString(cursor.getColumnIndex("USER_NEW_LANGUAGE"));
                gs.enabled = true;
                gs.cityAreaFilter = cursor.getInt(cursor.getColumnIndex("HASCITYAREAFILTER")) == 1;
                // A NULL subquery result reads as 0, so the flag is false.
                gs.hasStationNames = cursor.getInt(cursor.getColumnIndex("HAS_ST_NAME")) > 0;
                gs.stationNames = gs.hasStationNames;
                gs.arMaxDistance = cursor.getInt(cursor.getColumnIndex("AR_MAX_DISTANCE"));
                // A missing, zero or negative distance becomes 1000.
                if (gs.arMaxDistance <= 0) {
                    gs.arMaxDistance = 1000;
                }
                gs.genius = cursor.getInt(cursor.getColumnIndex("HASGENIUS")) == 1;
                gs.pictureCount = cursor.getInt(cursor.getColumnIndex("PICTURE_COUNT"));
                // An area filter also turns on the city filter, whatever HASCITYFILTER holds.
                gs.cityFilter = (gs.cityAreaFilter || cursor.getInt(cursor.getColumnIndex("HASCITYFILTER")) == 1);
                return gs;
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }

        return null;
    }




    /**
     * Joins LANGUAGE to the user language (ZUSERLANGUAGE=1) when that language's code is in the
     * guide's language configuration, and otherwise to the configuration's default language.
     * USER_NEW_LANGUAGE therefore holds the user's language when the guide supports it, else the
     * guide default.
     */
    private static String getDefaultLiguage() {
        return
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and "
                
                + "ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on "
                + "LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( "
                + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == "
                + "( " +
                " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  " +
                "LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode" +
                " ) LIMIT 1  " +
                ") ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
    }


}
