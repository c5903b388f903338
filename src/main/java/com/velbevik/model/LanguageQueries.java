/*
 * Reads and writes language codes in the app's SQLite tables through the given MtripDao, using
 * stateless static helpers. Each read opens a cursor, takes what it needs from it, and closes it
 * in finally. If a query fails, the exception is logged and the method returns its fallback
 * instead of throwing: "en", or the list gathered so far. setUserLanguage moves the
 * ZUSERLANGUAGE=1 flag. resolveLanguage and getLanguageCodes both read that flag, so their results
 * change after it runs.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public final class LanguageQueries {

    /**
     * Returns the code of a language whose config item is flagged as default, and skips rows where
     * the joined code is null or empty. The query has no ORDER BY, so if several items are
     * flagged, SQLite decides which row comes first. With no row or on an error, "en" is kept.
     */
    public static String getDefaultLanguage(MtripDao mtripDao) {
        Cursor c = null;
        String code = "en";

        try {
            c = mtripDao.query(
                    " SELECT LANGUAGEDEFAULT.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " where  ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ifnull(LANGUAGEDEFAULT.zcode,'')!='' ",
                    null);
            if (c != null && c.moveToFirst()) {
                code = c.getString(0);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return code;
    }

    /**
     * coalesce takes the first non-null value in order. That is deviceLanguage if the selected app
     * guide's config offers it, then the user-flagged language, then the default of whichever
     * guide row the unfiltered subquery returns first, then 'en'. For example, with "fr" not
     * offered and "de" user-flagged, the result is "de". String.valueOf binds a null
     * deviceLanguage as the text "null".
     */
    public static String resolveLanguage(MtripDao mtripDao, String deviceLanguage) {
        Cursor c = null;
        String code = "en";
        try {
            // first match of: selected app guide language, user language, guide default language, 'en'
            c = mtripDao.query(
                    " SELECT coalesce (( select zlanguage.zcode "
                            + "from zguide "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
                            + "  left join ZLANGUAGE "
                            + "  on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  "
                            + "where zguide.zisselected=1 and zguide.zguidetype='app' and zlanguage.zcode=? limit 1 ) , "
                            + "(select zcode FROM ZLANGUAGE WHERE ZLANGUAGE.ZUSERLANGUAGE=1 LIMIT 1) "
                            + ",(select LANGUAGEDEFAULT.zcode "
                            + "from zguide "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                            + ") "
                            + ",'en' ) ",
                    new String[]{String.valueOf(deviceLanguage)});
            if (c != null && c.moveToFirst()) {
                code = c.getString(0);
                // coalesce stops at an empty string because it is not null, so a blank result is
                // mapped to "en" here.
                if (CommonUtils.isBlank(code)) {
                    code = "en";

                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return code;
    }

    /**
     * Builds an ordered list: every entry of codes first, duplicates included, then each queried
     * code not already present. A null codes array adds nothing. deviceLanguage is bound to
     * zguide.zsku, not to a language code. UNION drops duplicate rows but gives no fixed order.
     * For example, with codes {"fr","en"} and query rows en and de, the result is
     * {"fr","en","de"}.
     */
    public static String[] getLanguageCodes(MtripDao mtripDao, String[] codes, String deviceLanguage) {
        Cursor c = null;
        List<String> devices = new ArrayList<String>();
        try {
            int i =0;
            while (true) {
                if (codes == null || i >= codes.length) {
                    break;
                }

                devices.add(codes[i]);
                i++;
            }

            c = mtripDao.query(
                    " SELECT LANGUAGEDEFAULT.zcode FROM zguide  "
                            + " LEFT JOIN ZLANGUAGECONFITEM "
                            + " ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
                            + " AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT "
                            + " ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE  zguide.zsku= ? union "

                            + " SELECT LANGUAGEDEFAULT.zcode FROM ZLANGUAGECONFITEM  "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT "
                            + " ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 union "

                            + " select languageuserdefault.zcode from ZLANGUAGE "
                            + " languageuserdefault "
                            + "WHERE languageuserdefault.zuserlanguage=1 ",
                    new String[]{deviceLanguage});

            // moveToNext is used because the cursor starts before the first row; every union row
            // is visited once.
            while (c != null && c.moveToNext()) {
                String language = c.getString(0);
                if (!devices.contains(language)) {
                    devices.add(language);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return devices.toArray(new String[]{});
    }

    /**
     * The order of the two steps matters. The first update clears the flag on every row, and the
     * second sets it on rows matching the code. In the reverse order, the clear would undo the new
     * flag. If no row has that code, all flags stay cleared and false is returned. Any Throwable
     * also gives false.
     */
    public static boolean setUserLanguage(MtripDao mtripDao, String languageCode) {
        int result;
        try {
            ContentValues values = new ContentValues();
            //clear all user_language
            values.clear();
            values.put("ZUSERLANGUAGE", 0);
            mtripDao.update("ZLANGUAGE", "ZUSERLANGUAGE=1",
                    values);

            // set user_language with languageCode
            values.put("ZUSERLANGUAGE", 1);
            // sqlEscapeString wraps the code in quotes and escapes quote characters, so it can be
            // inlined into the where clause; a null code becomes 'null'.
            result = mtripDao.update("ZLANGUAGE", "ZCODE=" + DatabaseUtils.sqlEscapeString(String.valueOf(languageCode)), values);
        } catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
            return false;
        }
        return result > 0;
    }
}
