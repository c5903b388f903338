/*
 * Records user corrections to points of interest in the ZSUGGESTPOICORRECTION table and reads them
 * back as JSON, and tracks which pictures still need to be suggested. addSuggestion checks the POI
 * id and turns a string resource id into a column name. insertSuggestion then writes the row with
 * a creation time in seconds and turns on the user-asked sync setting. getSuggestionsJson reads
 * every stored row, joined through the POI to its city to get the city sku, and clearSuggestions
 * deletes them all. getSuggestablePictures lists flagged pictures that are not yet marked, and
 * markPictureSuggested sets the flag that removes a picture from that list.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoiSuggestion {

    /**
     * Text fields default to empty so every key is written by toJson, because org.json removes a
     * key when put is given a null value.
     */
    public String pricingInfos = "";
    public String contactInfos = "";
    public String transportInfos = "";
    public String openingHours = "";
    public String iphoneId;
    public int poiId;
    public String type = "";
    public String info = "";
    public String citySku = "";
    public static String closedType = "closed";
    public static String locationType = "location";
    public static String descriptionType = "description";
    public static String otherType = "other";

    /**
     * The null where clause matches every row, so all pending suggestions are removed at once.
     */
    public static boolean clearSuggestions(Database database) {
        return database.delete("ZSUGGESTPOICORRECTION", null, null);
    }

    /**
     * Left joins keep suggestions whose POI or city row is missing; for those, city_sku comes out
     * as an empty string instead of dropping the row.
     */
    public static JSONArray getSuggestionsJson(Database dao) {
        Cursor c = null;
        final JSONArray datas = new JSONArray();
        try {
            c = dao.query("select  " +
                    "ZSUGGESTPOICORRECTION.zpricinginfos " +
                    ",ZSUGGESTPOICORRECTION.zcontactinfos" +
                    ",ZSUGGESTPOICORRECTION.ztransportinfos" +
                    ",ZSUGGESTPOICORRECTION.zidpoiiphone" +
                    ",ZSUGGESTPOICORRECTION.zopeninghours" +
                    ",ZSUGGESTPOICORRECTION.zidmtrip" +
                    ",ZSUGGESTPOICORRECTION.ztype" +
                    ",ZSUGGESTPOICORRECTION.zinfo" +
                    ",zcity.zsku " +
                    " from  ZSUGGESTPOICORRECTION " +
                    " left join zpoi on zpoi.zidmtrip=ZSUGGESTPOICORRECTION.zidmtrip " +
                    " left join zcity on zcity.zidmtrip=zpoi.zcity ", null);
            while (c != null && c.moveToNext()) {
                final PoiSuggestion poiSuggest = new PoiSuggestion();
                poiSuggest.pricingInfos = CommonUtils.nullToEmpty(c.getString(0));
                poiSuggest.contactInfos = CommonUtils.nullToEmpty(c.getString(1));
                poiSuggest.transportInfos = CommonUtils.nullToEmpty(c.getString(2));
                poiSuggest.iphoneId = CommonUtils.nullToEmpty(c.getString(3));
                poiSuggest.openingHours = CommonUtils.nullToEmpty(c.getString(4));
                // Column 5 is the POI's zidmtrip, which becomes poi_id in the JSON.
                poiSuggest.poiId = c.getInt(5);
                poiSuggest.type = CommonUtils.nullToEmpty(c.getString(6));
                poiSuggest.info = CommonUtils.nullToEmpty(c.getString(7));
                poiSuggest.citySku = CommonUtils.nullToEmpty(c.getString(8));
                // Each row is serialised by toJson and parsed back into a JSONObject so the array
                // holds objects, not strings.
                datas.put(new JSONObject(poiSuggest.toJson()));
            }
        } catch (final Throwable e) {
            // After a failure the array still holds the rows converted before the error, and it is
            // returned as is.
            AppUtils.handleException(e, false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return datas;
    }

    /**
     * Maps the fields to the snake_case keys of the JSON form and returns null if org.json rejects
     * a value.
     */
    private String toJson() {
        final JSONObject jSuggest = new JSONObject();
        try {
            jSuggest.put("pricing_infos", pricingInfos);
            jSuggest.put("contact_infos", contactInfos);
            jSuggest.put("transport_infos", transportInfos);
            jSuggest.put("iphone_poi_id", iphoneId);
            jSuggest.put("opening_hours", openingHours);
            jSuggest.put("poi_id", poiId);
            jSuggest.put("type", type);
            jSuggest.put("info", info);
            jSuggest.put("city_sku", citySku);
        } catch (final JSONException e) {
            return null;
        }
        return jSuggest.toString();
    }

    public PoiSuggestion() {
    }

    /**
     * Returns an open cursor that the caller must close, or null on error. Its columns are POI id,
     * image file name, picture z_pk and city sku. A picture qualifies when ZISSUGGEST is 1,
     * ZALREADYSUGGESTED is 0 or null, and it links to a POI with a positive id.
     */
    public static Cursor getSuggestablePictures(Database dao) {
        try {
            return dao.query(
                    "select  " +
                            "ZPOI.zidmtrip  " +
                            ", zpicture.ZIMAGEFILENAME  " +
                            ", zpicture.z_pk  " +
                            ", zcity.zsku " +
                            " from zpicture   LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI " +
                            "  left join zcity on zcity.zidmtrip=zpoi.zcity " +
                            " where " +
                            "  (zpicture.ZALREADYSUGGESTED=0 OR zpicture.ZALREADYSUGGESTED is null) " +
                            " AND zpicture.ZISSUGGEST=1 " +
                            "  AND zpicture.ZPOI>0 " +
                            "  AND ZPOI.zidmtrip>0 ", null);
        } catch (final Throwable e) {
            AppUtils.handleException(e, false);
            return null;
        }
    }

    /**
     * Returns true only if the update touched at least one row, so an unknown z_pk or an exception
     * both give false.
     */
    public static boolean markPictureSuggested(Database dao, int z_pk_picture) {
        try {
            final ContentValues value = new ContentValues();
            value.put("ZALREADYSUGGESTED", 1);
            return dao.update("zpicture",
                    "z_pk=?",
                    value,
                    new String[]{String.valueOf(z_pk_picture)}
            ) > 0;
        } catch (final Throwable e) {
            AppUtils.handleException(e, false);
        }
        return false;
    }

    public static boolean addSuggestion(
            int poi_id,
            String label_suggest,
            int column_type_id_string,
            String type,
            String info,
            Database db
    ) {
        // Non-positive POI ids are rejected before any database access.
        if( poi_id<=0){
            return false;
        }

        // A positive column_type_id_string is a string resource whose text names the target
        // column. Zero or less passes a null column, so the row stores type and info instead of
        // the label.
        try{
            return insertSuggestion(
                    poi_id,
                    label_suggest,
                    column_type_id_string <= 0? null : db.context.getString(column_type_id_string),
                    type,
                    info,
                    db
            );
        }catch (final Exception e) {
            AppUtils.handleException(e, false);
            return false;
        }
    }

    private static boolean insertSuggestion(
            int poi_id,
            String label_suggest,
            String column,
            String type,
            String info,
            Database dao
    ) {
        boolean result = false;
        try {
            final ContentValues value = new ContentValues();
            value.put("ZIDMTRIP", poi_id);
            // A named column gets label_suggest and leaves type and info unset. Without a column,
            // the label is discarded and type and info are stored.
            if (!CommonUtils.isBlank(column)) {
                value.put(column, label_suggest);
            } else {
                value.put("ztype", type);
                value.put("zinfo", info);
            }
            value.put("ZCREATEDAT", CommonUtils.currentTimeSeconds());
            result = dao.insert("ZSUGGESTPOICORRECTION", value) > 0;

            // Runs whenever no exception was thrown, even if the insert reported no new row.
            AppSettings.enableUserAskSync(dao.context);
        } catch (final Throwable e) {
            AppUtils.handleException(e, false);
        }
        return result;
    }
}
