/*
 * Reads ancillary service records from the local SQLite tables and turns them into Ancillary
 * objects, display cursors, type-keyed maps or AncillaryInfo values, and imports them from JSON.
 * Every query that feeds readAncillary selects ANCILLARY_COLUMNS, whose aliases readAncillary
 * looks up by name. readAncillary picks a translated name and link for the app language, falls
 * back to the plain columns, then passes the link through fillUrlTemplate. Query failures are
 * logged and yield an empty, partial or null result instead of being thrown.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.provider.BaseColumns;

import com.velbevik.dao.Database;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.entity.relation.AncillaryEntry;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AncillaryInfo {
    /**
     * Filled by loadAncillary from ZANCILLARY.zidmtrip; equals compares only this field.
     */
    public int ancillaryId;
    public String name;
    /**
     * ARGB value from Color.parseColor, or 0 when the stored colour is missing or shorter than two
     * characters.
     */
    public int color;
    public String symbol;

    /**
     * Every column gets a ZA_ alias so readAncillary can find it by name. The first subquery joins
     * office id and corporate id with the separator, using ' ' for a null side so the split still
     * yields two parts. Group contacts fall back to the user's group. Because it references
     * zvoyage and groupinfouser, every query using it must join both.
     */
    private static final String ANCILLARY_COLUMNS = "zancillary.zidmtrip as  ZA_ZIDMTRIP,  zancillary.ZURLTRANSLATIONS as  ZA_ZURLTRANSLATIONS,  zancillary.ZURL as  ZA_ZURL,  zancillary.ZTRANSLATIONS as  ZA_ZTRANSLATIONS,  zancillary.ZNAME as  ZA_ZNAME,  zancillary.ZURLISTEMPLATE as  ZA_ZURLISTEMPLATE,  zancillary.ZAFFILIATE_ID as  ZA_ZAFFILIATE_ID,  zancillary.ZAFFILIATE_SUB_ID as  ZA_ZAFFILIATE_SUB_ID,  zancillary.ZTYPE as  ZA_ZTYPE,  zancillary.ZSYMBOL as  ZA_ZSYMBOL,  zvoyage.zgroupid  AS CURRENT_TRAVEL_GROUP_ID ,  groupinfouser.zgroupid   AS USER_GROUP_ID ,(           SELECT  coalesce(GROUPINFO.ZOFFICEID,' ')  ||'---###---' || coalesce(GROUPINFO.ZCORPORATEID,' ')              FROM ZGROUPINFO GROUPINFO            WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid             LIMIT 1  ) AS  ZCORPORATEID_ZCORPORATEID , coalesce((           SELECT  GROUPINFO.ZGROUPCONTACTS             FROM ZGROUPINFO GROUPINFO            WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid             LIMIT 1  ), groupinfouser.ZGROUPCONTACTS)  as  ZGROUPINFO_ZGROUPCONTACTS";

    /**
     * Joins the group row owned by the current user under the alias groupinfouser that
     * ANCILLARY_COLUMNS expects.
     */
    private static final String userGroupJoinClause(Context context) {
        return " left join zgroupinfo groupinfouser on  groupinfouser.zuser = " + AppSettings.getUserId(context);
    }

    /**
     * Used by queries that start from ZANCILLARY or ZGROUPANCILLARY, so the main voyage (zismain =
     * 1) and the user group still exist for ANCILLARY_COLUMNS.
     */
    private static String voyageJoinClause(Context context) {
        return " left join zvoyage on zvoyage.zismain = 1 " + userGroupJoinClause(context);
    }

    /**
     * The cursor must sit on a row selected with ANCILLARY_COLUMNS. transportationType becomes the
     * ---destination--- value in the link.
     */
    private static Ancillary readAncillary(String transportationType, Database db, Cursor cursor) throws JSONException {
        Ancillary res = new Ancillary();

        String locale = AppSettings.getInstance(db.context).locale.getLanguage();
        if (!CommonUtils.isEmpty(locale)) {
            String translations = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZA_ZTRANSLATIONS")));

            if (!CommonUtils.isEmpty(translations)) {
                // The translations column holds a JSON object keyed by language code. optString
                // returns "" for a missing key, which makes the check below fall back to ZNAME.
                JSONObject trans = new JSONObject(translations);
                res.name = trans.optString(locale);
            }


            String urlTranslations = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZA_ZURLTRANSLATIONS")));

            if (!CommonUtils.isEmpty(urlTranslations)) {
                JSONObject urlTrans = new JSONObject(urlTranslations);
                res.url = urlTrans.optString(locale);
            }
        }

        if (CommonUtils.isEmpty(res.name)) {
            res.name = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
        }

        if (CommonUtils.isEmpty(res.url)) {
            res.url = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZA_ZURL")));
        }

        res.affiliateId = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZA_ZAFFILIATE_ID")));
        res.affiliateSubId = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZA_ZAFFILIATE_SUB_ID")));

        // Office id and corporate id come joined by a separator
        String acidAoId = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZCORPORATEID_ZCORPORATEID")));
        String acid = null, aoId = null;
        if (!CommonUtils.isEmpty(acidAoId)) {
            String[] acidAoIdArr = acidAoId.split("---###---");
            // Example: "OFF1---###---CORP9" gives aoId "OFF1" and acid "CORP9". With no group row
            // the value is empty and both stay null, which fillUrlTemplate turns into "".
            if (acidAoIdArr != null && acidAoIdArr.length > 1) {
                aoId = acidAoIdArr[0];
                acid = acidAoIdArr[1];
            }
        }

        if (!CommonUtils.isEmpty(res.url)) {
            // Only non-empty links are templated. The currency is fetched once per row read.
            CurrencyInfo currency = CurrencyInfo.fetchForLocale(db);
            res.url = fillUrlTemplate(res.url, res.affiliateId, res.affiliateSubId, locale, transportationType, currency, acid, aoId);
        }

        res.id = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
        res.ancillary_type = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZA_ZTYPE")));
        res.symbol = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZA_ZSYMBOL")));
        // The flag is stored as an integer, and only 1 counts as true.
        res.urlIsTemplate = (cursor.getInt(cursor.getColumnIndex("ZA_ZURLISTEMPLATE")) == 1);
        return res;
    }

    /**
     * Substitutes each placeholder with String.replace, so every occurrence of a placeholder is
     * replaced, not only the first.
     */
    private static String fillUrlTemplate(String url, String affiliateId, String affiliateSubId, String locale, String transportationType, CurrencyInfo currency, String acid, String aoId) {
        if (CommonUtils.isEmpty(url)) return url;
        if (currency != null && !CommonUtils.isEmpty(currency.name)) {
            url = url.replace("---currency---", currency.name);
        } else {
            // Without a currency the whole pair is dropped: "p?x=1&currency=---currency---"
            // becomes "p?x=1&".
            url = url.replace("currency=---currency---", "");
        }

        String encodedDestination = "";
        try {
            // Form-encodes the destination, so "car rental" becomes "car+rental". An encoding
            // error is swallowed and leaves "".
            encodedDestination = CommonUtils.isEmpty(transportationType) ? "" :
                    URLEncoder.encode(transportationType, "utf-8");
        } catch (Exception ignored) {
        }
        acid = CommonUtils.nullToEmpty(acid);
        aoId = CommonUtils.nullToEmpty(aoId);
        // The language falls back to "en" when the locale is empty, and the platform is always
        // "android".
        return url.replace("---acid---", acid).replace("---aoid---", aoId).replace("---affiliate_id---",
                CommonUtils.isEmpty(affiliateId) ? "" : affiliateId
        ).replace("---affiliate_sub_id---",
                CommonUtils.isEmpty(affiliateSubId) ? "" : affiliateSubId
        ).replace("---language---", CommonUtils.isEmpty(locale) ? "en" : locale).
                replace("---destination---", encodedDestination).replace("---platform---", "android");
    }

    /**
     * Lists the main voyage group's ancillaries of eight types. Each CASE gives its own type a
     * rank from 1 to 5 and every other type 10. Flights sort as (1,10,10,10,10), which beats
     * accommodation's (10,2,…) on the first key. Visa, train and lounge rows get all 10s and
     * follow in no set order.
     */
    private static String getAncillariesFetchQuery(Database db) {
        return "select  " + ANCILLARY_COLUMNS
                + " from zvoyage   left join ZGROUPANCILLARY on ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk "
                + userGroupJoinClause(db.context)
                + " where  zvoyage.zismain=1  AND    zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge')"
                + " order by  case when zancillary.ztype='flights'  then 1 else 10 end asc  ,case when zancillary.ztype='accommodation'  then 2 else 10 end asc  ,case when zancillary.ztype='car_rental'  then 3 else 10 end asc  ,case when zancillary.ztype='airport_transfer'  then 4 else 10 end asc  ,case when zancillary.ztype='insurance'  then 5 else 10 end asc ";
    }

    /**
     * Returns a correlated scalar subquery for embedding in a query that has zvoyage in scope. It
     * yields id, name, translations and symbol joined by the separator for the first matching row.
     * In SQLite, || makes the whole value NULL if any of the four is NULL. ancillaryType is placed
     * between quotes as given.
     */
    public static String buildAncillarySubquery(String ancillaryType) {
        return " ( select  zancillary.zidmtrip  ||'---###---' || zancillary.zname  ||'---###---' || zancillary.ZTRANSLATIONS  ||'---###---' || zancillary.zsymbol "
                + " from ZGROUPANCILLARY  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk  where  zancillary.ztype='" + ancillaryType + "'"
                + "  and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID  limit 1 ) ";
    }

    public static Cursor queryAncillaries(Database db) {
        // The _ID column is included because cursor adapters require it.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                BaseColumns._ID, "url", "ancillary_type", "title", "icon"
        });
        Cursor cur = null;
        try {
            cur = db.rawQuery(getAncillariesFetchQuery(db), null);
            while (cur != null && cur.moveToNext()) {
                // An empty transportation type leaves ---destination--- blank in these links.
                Ancillary ancillary = readAncillary("", db, cur);
                matrixCursor.addRow(new Object[]{ancillary.id, ancillary.url, ancillary.ancillary_type, ancillary.name, ancillary.symbol});
            }
        } catch (Exception e) {
            // Rows added before a failure stay in the returned cursor.
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cur);
        }
        return matrixCursor;
    }

    /**
     * Keyed by ancillary_type. When two rows share a type, the later row overwrites the earlier
     * one.
     */
    public static HashMap<String, Ancillary> getAncillariesByType(String transportationType, Database db) {
        HashMap<String, Ancillary> res = new HashMap<>();
        Cursor cur = null;
        try {
            String query = "select  " + ANCILLARY_COLUMNS
                    + " from zvoyage   left join ZGROUPANCILLARY on ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk "
                    + userGroupJoinClause(db.context)
                    + " where  zvoyage.zismain=1  AND zancillary.ztype in('airport_transfer', 'baggage_insurance', 'airport_lounge', 'car_service', 'car_service_lyft', 'car_service_uber')";

            cur = db.rawQuery(query, null);

            while (cur != null && cur.moveToNext()) {
                Ancillary ancillary = readAncillary(transportationType, db, cur);
                res.put(ancillary.ancillary_type, ancillary);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cur);
        }
        return res;
    }

    public static void importAncillaries(JSONArray items, int poiPk, SyncCallback callback, Database db) {
        GroupAncillary.existsForGroup(poiPk, db);
        int index = 0;
        // Stops early once the callback reports it is no longer active. A null callback never
        // stops the loop.
        while (items != null && index < items.length() && (callback == null || callback.isActive())) {
            try {
                String jsonEntry = items.optString(index);
                Ancillary ancillary = JsonMapper.getMapper().readValue(jsonEntry, Ancillary.class);
                ancillary.bulkImport = true;

                DataStore.getInstance(db.context).saveAncillary(ancillary, false);

                // Only a positive poiPk links the ancillary to a point of interest. Otherwise the
                // ancillary is saved alone.
                if (poiPk > 0) {
                    AncillaryEntry ancillaryEntry = new AncillaryEntry(poiPk, ancillary);
                    DataStore.getInstance(db.context).saveAncillaryEntry(ancillaryEntry, false);
                }
            } catch (Exception e) {
                // A bad item is logged and the loop moves on to the next index.
                AppUtils.logException(e, false);
            }
            index += 1;
        }

        try {
            // Runs once after the loop, even when the loop ended early through the callback.
            DataStore.getInstance(db.context).flush();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Candidates must belong to the current travel group or the user's group; SQLite resolves the
     * result aliases used in WHERE. The ORDER BY ranks a travel-group match 1 and others 0
     * descending, so the travel group wins when both exist. Only the first row is read.
     */
    public static Ancillary findAncillaryByType(String aType, Database db) {
        Cursor cur = null;
        try {
            String query = "select  " + ANCILLARY_COLUMNS
                    + " from ZGROUPANCILLARY   left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk "
                    + voyageJoinClause(db.context)
                    + " where  zancillary.ztype = ?"
                    + "  AND ZGROUPANCILLARY.zgroupid>0  AND ( ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID or ZGROUPANCILLARY.zgroupid =USER_GROUP_ID)"
                    + "  order by  case when CURRENT_TRAVEL_GROUP_ID>0 and ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID then 1 else 0 end desc ";

            cur = db.rawQuery(query, new String[]{aType});

            if (cur != null && cur.moveToFirst()) {
                return readAncillary("", db, cur);
            }

        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cur);
        }
        return null;

    }

    /**
     * Column 0 is the translated name, falling back to the plain name. The translation language is
     * the user's language when the selected guide's language config contains it, and otherwise the
     * config's default language. Returns null when no row matches or anything fails.
     */
    public static AncillaryInfo loadAncillary(int ancillary_id, Database db) {

        Cursor cur = null;
        try {
            String query =
                    " SELECT " +
                            PoiQueries.coalesceColumns("ANCILLARYTRANSLATION.zname", "ZAncillary.zname") +
                            ", ZAncillary.zcolor, ZAncillary.zsymbol " +
                            " FROM ZAncillary  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            " left join ZTRANSLATION ANCILLARYTRANSLATION on  ANCILLARYTRANSLATION.ZMODELTYPE='ancillary'  and zancillary.zidmtrip=ANCILLARYTRANSLATION.ZMODELID  and ANCILLARYTRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                            " WHERE  ZANCILLARY.zidmtrip=" +
                            ancillary_id;

            cur = db.rawQuery(query, null);

            if (cur != null && cur.moveToFirst()) {
                AncillaryInfo res = new AncillaryInfo();

                String colorStr = cur.getString(1);
                String symbol = cur.getString(2);
                res.symbol = CommonUtils.isEmpty(symbol) ? "" : symbol;
                // For example "#FF0000" parses to 0xFFFF0000. A malformed string makes parseColor
                // throw, which the Throwable catch turns into a null result.
                res.color = CommonUtils.isEmpty(colorStr) || colorStr.length() < 2 ? 0 : Color.parseColor(colorStr);
                res.ancillaryId = ancillary_id;
                res.name = cur.getString(0);
                return res;
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cur);
        }
        return null;
    }

    @Override
    public final boolean equals(Object o) {
        return (o instanceof AncillaryInfo) && (ancillaryId == ((AncillaryInfo) o).ancillaryId);
    }

    public static String getAncillaryUrl(String transportation, Database db, int ancillaryId) {
        Cursor cursor = null;
        try {
            // Non-positive ids return "" before any query runs.
            if (ancillaryId <= 0) return "";

            cursor = db.rawQuery(" SELECT " + ANCILLARY_COLUMNS + " FROM ZANCILLARY " + voyageJoinClause(db.context) + " WHERE  ZANCILLARY.zidmtrip=" + ancillaryId, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Returns the link fully templated with the given transportation type, or "" when
                // the id has no row.
                Ancillary ancillary = readAncillary(transportation, db, cursor);
                return ancillary.url;
            }
        } catch (Throwable throwable) {
            AppUtils.logException(throwable, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return "";
    }
}
