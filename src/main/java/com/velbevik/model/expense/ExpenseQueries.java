/*
 * Writes and reads voyage relation rows in the ZPMCRELATION table through the app's Database
 * wrapper. The two insert helpers each turn a server JSON object into one row keyed by voyage,
 * store the active flag as 1 or 0, and report success as a positive row id. queryPaymentModes
 * reads back the payment modes linked to voyage id -1. It returns a raw cursor, which the caller
 * must close, or null on error.
 */
package com.velbevik.model.expense;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.tools.AppUtils;

import org.json.JSONObject;

public final class ExpenseQueries {

    /**
     * Stores the payment mode id in ZPAYMENTMODES; a missing id or active key becomes 0. Returns
     * false when the row id is not positive or anything throws.
     */
    public static boolean insertPaymentModeRelation(Database db, JSONObject paymentMode, int voyageId) {
        try {
            ContentValues pmcValues = new ContentValues();
            pmcValues.put("ZPAYMENTMODES", paymentMode.optInt("id"));
            pmcValues.put("ZVOYAGEID", voyageId);
            pmcValues.put("ZACTIVE", paymentMode.optBoolean("active") ? 1 : 0);

            long id = db.insert("ZPMCRELATION", pmcValues);

            return id > 0;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }

        return false;
    }

    /**
     * Links an expense category to a voyage (a ZPMCRELATION row with no payment mode). Returns true
     * only when the insert yields a row id above zero; errors log and return false.
     */
    public static boolean insertCategoryRelation(Database db, JSONObject category, int voyageId) {
        try {
            ContentValues values = new ContentValues();
            values.put("ZEXPENSECATEGORY", category.optInt("id"));
            values.put("ZVOYAGEID", voyageId);
            values.put("ZACTIVE", category.optBoolean("active") ? 1 : 0);

            return db.insert("ZPMCRELATION", values) > 0;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }

        return false;
    }

    public static Cursor queryPaymentModes(Database db) {
        try {
            // The name column comes from the expression PoiQueries.coalesceColumns builds from the
            // translated and base names. The language comes from the selected guide's
            // configuration. If a user language whose code appears in that configuration exists,
            // it is used; otherwise the configuration's default is used. Translations then match
            // that language's code, or the default code when the chosen language has none. Only
            // rows with a positive payment mode and voyage id -1 are listed, sorted by the
            // resolved name.
            String query = "select  " + PoiQueries.coalesceColumns("ztranslation.zname", "ZPAYMENTMODES.ZNAME") + " as ZPAYMENTMODES_ZNAME ,ZPAYMENTMODES.ZIDMTRIP as ZPAYMENTMODES_ZIDMTRIP, "
                    + " ZPAYMENTMODES.ZSYMBOL as ZPAYMENTMODES_ZSYMBOL from ZPMCRELATION "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when "
                    + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE "
                    + " ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode =="
                    + " (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode "
                    + ") LIMIT 1 "
                    + " ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1 "
                    + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " left join ZPAYMENTMODES on ZPAYMENTMODES.zidmtrip=ZPMCRELATION.ZPAYMENTMODES "
                    + " left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZPAYMENTMODES.zidmtrip and ztranslation.zmodeltype='payment_modes' "
                    + " and case when ifnull( LANGUAGE.ZCODE , '') = '' "
                    + " then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE else ztranslation.zlanguage=LANGUAGE.ZCODE end "
                    + " where  ZPMCRELATION.ZPAYMENTMODES>0"
                    + " and ZPMCRELATION.ZVOYAGEID=-1"
                    + " order by ZPAYMENTMODES_ZNAME asc ";
            // The null args array means the query binds no parameters. Callers must check for the
            // null returned on failure.
            return db.rawQuery(query, (String[]) null);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }
    }
}
