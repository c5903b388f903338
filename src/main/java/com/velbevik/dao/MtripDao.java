/*
 * Reads and writes the app's SQLite data through one shared object that extends Database and uses
 * its db wrapper, rawQuery, context and the reusable values ContentValues. Lookups translate
 * between the local z_pk key, the remote zidmtrip id and the zidshare id, and return -1 (or null,
 * 0 or an empty collection) when nothing matches. A key/value parameter table stores pending posts
 * as JSON under keys that begin with "post_". Other methods track POI visits per trip, count items
 * waiting to be shared, and fetch text in the guide's resolved language. Writes fill the shared
 * values object and clear it both before and after, so two writes must not run at the same time.
 * Nearly every method catches the error, logs it through AppUtils.logError and closes its cursor
 * in finally, so failures come back as default results rather than exceptions.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.ContactInfo;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.model.TagQueries;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.SavedItemsActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Singleton data access class. Each query method follows the same pattern: open a cursor, read at
 * most what it needs, log any Throwable, close the cursor in finally, and fall back to a sentinel
 * value.
 */
public final class MtripDao extends Database {
    /**
     * The one instance, created lazily by getInstance and reused after that.
     */
    private static MtripDao instance;

    /**
     * Private, so the only way to get an instance is through getInstance.
     */
    private MtripDao(Context context) {
        super(context);
    }

    /**
     * The first call builds the instance with the given context. Later calls return that same
     * object and ignore their context argument.
     */
    public static MtripDao getInstance(Context context) {
        if (instance == null) {
            instance = new MtripDao(context);
        }
        return instance;
    }

    /**
     * Builds "table ( c1,c2 ) VALUES ('v1','v2')" from the given values (a null one as NULL),
     * then any additional column and value pairs.
     */
    public static String buildInsertSql(String tableName, ContentValues values, String[][] additionalValues) {
        // columns starts as the table name and ends up holding the whole statement. valuesBuilder
        // collects the value list, which is appended once all columns are known.
        StringBuilder columns = new StringBuilder();
        StringBuilder valuesBuilder = new StringBuilder();

        columns.append(tableName).append(" ( ");
        int index = 0;
        for (String colName : values.keySet()) {
            columns.append(colName);
            // Each value is wrapped in single quotes with embedded quotes doubled, so O'Neil is
            // written as 'O''Neil'; a null value is written as SQL NULL, without quotes.
            valuesBuilder.append(values.get(colName) != null ? "'" + values.get(colName).toString().replace("'", "''") + "'" : "NULL");

            // A comma follows every ContentValues entry except the last one, and the last one also
            // gets a comma when additional pairs come after it. Example: values {a=1, b=2} plus
            // {{"c","x"}} gives "t ( a,b,c) VALUES ('1','2',x)".
            if (index < values.keySet().size() - 1 || (additionalValues != null && additionalValues.length > 0)) {
                columns.append(",");
                valuesBuilder.append(",");
            }
            index++;
        }

        // Additional values are appended as given, without surrounding quotes
        if (additionalValues != null) {
            // Each inner array is a {column, SQL value text} pair, so every entry needs at least
            // two elements. Index 0 goes to the column list and index 1 goes to the value list.
            for (int i = 0; i < additionalValues.length; i++) {
                columns.append(additionalValues[i][0]);
                valuesBuilder.append(additionalValues[i][1].replace("'", "'"));
                if (i < additionalValues.length - 1) {
                    columns.append(",");
                    valuesBuilder.append(",");
                }
            }
        }

        // Joins the two halves, giving "table ( cols) VALUES (vals)".
        columns.append(") VALUES (").append(valuesBuilder).append(")");

        String searchKey = null;
        if (!AppUtils.isEmpty(searchKey)) {
            columns.append(" WHERE ");
            columns.append(searchKey);
        }

        return columns.toString();
    }

    /**
     * The query argument is a raw WHERE clause appended after "SELECT z_pk FROM table WHERE", so
     * the caller must supply valid SQL. The first matching row's z_pk is returned. A blank query,
     * no match or any error gives -1.
     */
    public final int findPrimaryKey(String query, String tableName) {
        int pk = -1;
        Cursor poiCursor = null;
        try {
            if (!CommonUtils.isBlank(query)) {
                String sql = "SELECT z_pk FROM " + tableName + " WHERE " + query;
                poiCursor = rawQuery(sql, (String[]) null);
                if (poiCursor != null && poiCursor.moveToFirst()) {
                    pk = poiCursor.getInt(0);
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(poiCursor);
        }
        return pk;
    }

    /**
     * Returns the remote zidmtrip stored on the row whose z_pk equals pk, with pk bound as a
     * parameter. A pk of zero or less returns -1 without querying.
     */
    public final int getRemoteId(int pk, String tableName) {
        if (pk <= 0) {
            return -1;
        }

        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[]{"zidmtrip"}, "z_pk=?", new String[]{String.valueOf(pk)});
            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * The table and column names come from string resources, so the SQL changes whenever those
     * resources change. This returns true as soon as any key matches the post_ pattern.
     */
    public final boolean hasPostEntries() {
        Cursor cursor = null;
        try {
            String keyColumn = context.getString(R.string.ZKEY_COLUM_NAME);
            String valueColumn = context.getString(R.string.ZVALUE_COLUM_TAB_NAME);
            String tabName = context.getString(R.string.ZPARAM_TAB_NAME);
            // LIMIT 1 is placed inside the selection string so it ends up at the tail of the
            // generated SQL, and at most one row is fetched for this existence check.
            String selection = keyColumn + " like 'post_%' LIMIT 1 ";
            cursor = db.queryOrdered(tabName, new String[]{valueColumn, keyColumn}, selection, new String[0], null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Builds one SavedItem per stored post row. Each row's value column is parsed as JSON and the
     * row's key decides the title. A value that is not valid JSON throws inside the loop, and the
     * outer catch then returns only the items built before that row.
     */
    public final ArrayList<SavedItemsActivity.SavedItem> getSavedItems() {
        Cursor cursor = null;
        ArrayList<SavedItemsActivity.SavedItem> data = new ArrayList<>();
        try {
            String keyColumn = context.getString(R.string.ZKEY_COLUM_NAME);
            String valueColumn = context.getString(R.string.ZVALUE_COLUM_TAB_NAME);
            String tabName = context.getString(R.string.ZPARAM_TAB_NAME);
            String selection = keyColumn + " like 'post_%'";
            cursor = db.queryOrdered(tabName, new String[]{valueColumn, keyColumn}, selection, new String[0], null);
            while (cursor != null && cursor.moveToNext()) {
                SavedItemsActivity.SavedItem item = new SavedItemsActivity.SavedItem();
                String value = cursor.getString(0);
                JSONObject json = new JSONObject(value);
                String key = cursor.getString(1);
                // The title is chosen by the key's prefix. A key that matches none of the listed
                // prefixes uses the JSON "name" field as its title.
                if (key.startsWith("post_poi")) {
                    item.title = context.getString(R.string.Link_to_tow_points__STRING, json.optString("name"));
                } else if (key.startsWith("post_postcard")) {
                    item.title = context.getString(R.string.postcard_s_);
                } else if (key.startsWith("post_picture")) {
                    // This inner try keeps one bad picture post from ending the whole list. A
                    // non-numeric poi_id (Integer.valueOf throws) or a failing name lookup falls
                    // back to the plain Picture title.
                    try {
                        String idPoi = json.optString("poi_id");
                        if (!CommonUtils.isBlank(idPoi)) {
                            item.title = context.getString(R.string.Picture_of_tow_points__STRING, Poi.loadPoiName(Integer.valueOf(idPoi), MtripDao.this));
                        } else {
                            item.title = context.getString(R.string.Picture);
                        }
                    } catch (Exception e) {
                        item.title = context.getString(R.string.Picture);
                    }
                } else if (key.startsWith("post_review")) {
                    item.title = context.getString(R.string.Review_of_tow_points__STRING, json.optString("name"));
                } else if (key.startsWith("post_check_in")) {
                    item.title = context.getString(R.string.Check_In_at_tow_points__STRING, json.optString("name"));
                } else if (key.startsWith("post_link_journal")) {
                    item.title = context.getString(R.string.Link_to_your_journal);
                } else if (key.startsWith("post_link_to")) {
                    item.title = context.getString(R.string.Link_to_tow_points__STRING, json.optString("name"));
                } else if (key.startsWith("post_link_itinerary")) {
                    item.title = context.getString(R.string.Link_to_your_itinerary);
                } else if (key.startsWith("post_link_dashboard")) {
                    item.title = context.getString(R.string.your_online_dashboard);
                } else {
                    item.title = json.optString("name");
                }

                // optString returns "" when a field is missing. Boolean.valueOf is true only for
                // "true" in any letter case, so a missing is_journal_entry gives isLocal = false.
                item.imageUrl = json.optString("picture_local");
                item.isLocal = Boolean.valueOf(json.optString("is_journal_entry"));
                // The full key, including its "post_" prefix, is kept as the type. The raw JSON is
                // kept alongside it so the caller has every field of the post.
                item.type = key;
                item.json = value;
                data.add(item);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return data;
    }

    /**
     * Upsert into the parameter table. The key is stored as "post_" + postKey, which is what
     * hasPostEntries and getSavedItems search for. The Bundle is serialised to JSON as the value.
     * Returns true when a row was updated or inserted.
     */
    public final boolean savePost(String postKey, Bundle params) {
        boolean result = false;
        // Clearing first keeps leftover columns from an earlier write out of this row.
        clearValues();
        try {
            values.put(context.getString(R.string.ZKEY_COLUM_NAME), "post_" + postKey);
            JSONObject jsonInput = AppUtils.bundleToJson(params);
            values.put(context.getString(R.string.ZVALUE_COLUM_TAB_NAME), jsonInput.toString());
            // postKey goes inside a quoted SQL literal, so its single quotes are doubled.
            // String.valueOf turns a null key into the text "null".
            int id = db.update(context.getString(R.string.ZPARAM_TAB_NAME), context.getString(R.string.ZKEY_COLUM_NAME) + "= 'post_" + String.valueOf(postKey).replace("'", "''") + "'", values);
            // An update count of zero means no row has this key yet, so a new row is inserted
            // instead.
            result = id > 0;
            if (!result) {
                long pk = db.insert(context.getString(R.string.ZPARAM_TAB_NAME), values);
                result = pk > 0;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            clearValues();
        }
        return result;
    }

    /**
     * Empties the shared ContentValues. A null or already empty object is left as it is.
     */
    @Override
    protected final void clearValues() {
        if (values != null && values.size() > 0) {
            values.clear();
        }
    }

    /**
     * Exact match on the key column, so the caller must pass the full stored key, including any
     * "post_" prefix. Quotes are doubled for the literal, and a null key searches for the text
     * "null". Errors give false.
     */
    public final boolean hasKey(String key) {
        try {
            return db.exists(context.getString(R.string.ZPARAM_TAB_NAME), context.getString(R.string.ZKEY_COLUM_NAME) + " = '" + String.valueOf(key).replace("'", "''") + "'", (String[]) null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Inserts a new row on every call, with no check for an existing one, so calling twice with
     * the same arguments stores two rows. Returns true when the insert yields a positive row id.
     */
    public final boolean saveUserPoiRelation(int poiId, int relPoiId, int position) {
        boolean result = false;
        clearValues();
        try {
            values.put("ZPOI_SHARE_ID", poiId);
            values.put("ZPOI_ID_MTRIP_RELATION", relPoiId);
            values.put("ZPOSITION", position);
            long pk = db.insert("ZUSER_POI_RELATIONS", values);
            result = pk > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            clearValues();
        }
        return result;
    }

    /**
     * True only when TagQueries.queryTagNames returns two or more rows for poiId. Zero or one row,
     * a null cursor or an Exception gives false. Only Exception is caught here, so an Error still
     * propagates.
     */
    public final boolean hasDuplicateRelations(int poiId) {
        boolean duplicated = false;
        Cursor cursor = null;
        try {
            cursor = TagQueries.queryTagNames(poiId, this);
            if (cursor != null && cursor.getCount() > 1) {
                duplicated = true;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return duplicated;
    }

    /**
     * True when ZPOIVISIT has any row for this poi and trip, with both ids bound as parameters. It
     * returns false without a query only when both ids are below -1.
     */
    private boolean isVisited(int idPoi, int idTrip) {
        if (idPoi < -1 && idTrip < -1) {
            return false;
        }
        Cursor cursor = null;
        try {
            String selection = "ZPOI=? AND ztrip=?";
            String[] selectionArgs = {String.valueOf(idPoi), String.valueOf(idTrip)};
            cursor = db.query("ZPOIVISIT", new String[]{"z_pk"}, selection, selectionArgs);
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Reads ZIDSHARE for the row with z_pk = pk in the given table. It returns -1 when there is no
     * such row or on error.
     */
    public final int getShareIdByPk(int pk, String tableName) {
        int shareId = -1;
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"ZIDSHARE"};
            cursor = db.query(tableName, columns, "z_Pk=?", new String[]{String.valueOf(pk)});
            if (cursor != null && cursor.getCount() > 0) {
                shareId = cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return shareId;
    }

    /**
     * Adds up six counts of items waiting to be suggested or shared: unsuggested ratings and
     * reviews on synced POIs, flagged pictures in the selected guide's cities, local non-private
     * POIs in that guide, every POI correction, and every postcard. It returns 0 when the query
     * fails.
     */
    public final int getSuggestionCount() {
        Cursor cursor = null;
        int result = 0;
        try {
            // UNION ALL is required here. A plain UNION would drop rows with equal values, so if
            // two branches both counted 3, the SUM would add that 3 only once.
            cursor = rawQuery("SELECT SUM(Total) FROM ("
                    + "SELECT COUNT(*) AS Total FROM ZUSERRATING LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk WHERE  (ZUSERRATING.zalreadysuggested=0 OR ZUSERRATING.zalreadysuggested is null) AND ZPOI.zidmtrip>0  UNION ALL "
                    + "SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI WHERE  (((ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0) OR zreview.zuserAskToPostOnFacebook=1)  UNION ALL "
                    + "SELECT COUNT(*)  FROM ZPICTURE  LEFT JOIN ZGUIDE ON ZGUIDE.zisselected=1  LEFT JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP  LEFT JOIN ZPOI ON zpicture.ZPOI=ZPOI.zidmtrip  WHERE  CITY.zidmtrip=ZPOI.zcity  AND (zpicture.ZPOI>0  AND ZPOI.zidmtrip>0  AND (zpicture.zidmtrip is null  OR zpicture.zidmtrip=0)  AND (zpicture.zalreadysuggested=0  OR zpicture.zalreadysuggested is null)  AND (zpicture.zissuggest=1 ))  UNION ALL "
                    + "SELECT COUNT(*) FROM ZGUIDE LEFT JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP LEFT JOIN ZPOI on CITY.zidmtrip=ZPOI.zcity WHERE  ZGUIDE.zisselected  AND ZPOI.z_pk>0    AND ((ZPOI.zidmtrip is null OR ZPOI.zidmtrip=0) AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null) AND (ZPOI.zisprivate is null OR ZPOI.zisprivate=0)) UNION ALL "
                    + "SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION UNION ALL "
                    + "SELECT COUNT(*) FROM zpostcard"
                    + ")", (String[]) null);
            // SUM over the six branch rows gives a single row with a single column.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * The result reflects only deleteFromDatabase. The later delete and save steps are logged on failure
     * and do not change it, so true can be returned even if a later step threw.
     */
    public final boolean deletePoiData(Poi poi, MtripDao mtripDao) {
        // A null POI returns false before anything is deleted.
        if (poi == null) {
            return false;
        }

        boolean result = false;
        try {
            int idMTrip = poi.mtripId;
            // A positive mtripId is used as the id, otherwise poiId is. Example: mtripId 0 and
            // poiId 57 calls deleteFromDatabase(57, 0, ...).
            result = Poi.deleteFromDatabase(idMTrip > 0 ? idMTrip : poi.poiId, idMTrip, poi.shareId, poi.localId, mtripDao);
            // Every step runs in the one try block, so an exception in the descriptions, picture
            // or visits step skips the steps after it.
            ArticleDescription.deleteDescriptions(0, idMTrip, poi.shareId, poi.localId, mtripDao);
            Picture.deleteByFileName(poi.picture, mtripDao);
            Visit.deleteVisitsForPoi(idMTrip, -1, this);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return result;
    }

    /**
     * shareId is an int that has been checked to be positive, so writing it straight into the
     * selection always gives a plain numeric literal. A value of zero or less returns -1.
     */
    public final int findPkByShareId(int shareId, String tableName) {
        Cursor cursor = null;
        try {
            if (shareId <= 0) {
                return -1;
            }

            cursor = db.query(tableName, new String[]{"z_pk"}, "zidshare=" + shareId, null);
            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Same lookup as findPkByShareId, but shareId is passed as a bound argument instead of being
     * written into the SQL text.
     */
    public final int findPkByShareIdBound(int shareId, String tableName) {
        Cursor cursor = null;
        try {
            if (shareId <= 0) {
                return -1;
            }

            cursor = db.query(tableName, new String[]{"z_pk"}, "zidshare=?", new String[]{String.valueOf(shareId)});
            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Returns a map from facility type name to the facility names for the POI whose remote id is
     * poiId, with both names taken in the resolved language. It gives an empty map when nothing
     * matches or on error.
     */
    public final HashMap<String, ArrayList<String>> getFacilitiesByType(int poiId) {
        HashMap<String, ArrayList<String>> facilityList = new HashMap<>();
        Cursor cursor = null;
        try {
            // The LANGUAGE join picks the user's language (ZUSERLANGUAGE=1) when the user
            // language's code is among the selected guide's configured languages. Otherwise it
            // picks the guide's default language.
            String joinings = " left join zguide on zguide.zisselected=1  " +
                    "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  " +
                    "left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  " +
                    "left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  " +
                    "LEFT JOIN ZPOIHOTELFACILITY ON ZPOIHOTELFACILITY.ZPOI=ZPOI.zidmtrip " +
                    "LEFT JOIN ZHOTELFACILITYTRANSLATION ON ZPOIHOTELFACILITY.zhotelfacility=ZHOTELFACILITYTRANSLATION.zhotelfacility " +
                    "LEFT JOIN ZHOTELFACILITY ON ZPOIHOTELFACILITY.zhotelfacility=zhotelfacility.zidmtrip " +
                    "LEFT JOIN ZFACILITYTYPE ON ZHOTELFACILITY.zfacilitytype=ZFACILITYTYPE.zidmtrip " +
                    "LEFT JOIN ZFACILITYTYPETRANSLATION ON ZFACILITYTYPE.zidmtrip=ZFACILITYTYPETRANSLATION.ZFACILITYTYPE";

            String[] projection = new String[]{"ZHOTELFACILITYTRANSLATION.zname", "ZFACILITYTYPETRANSLATION.zname"};
            // Both translations must use the resolved language's code. A POI with no translations
            // in that language therefore yields no rows and an empty map.
            String selection = "ZPOI.zidmtrip=" + poiId + " AND " + "ZFACILITYTYPETRANSLATION.zlanguage=language.zcode AND ZHOTELFACILITYTRANSLATION.zlanguage=language.zcode ";

            String groupBy = "ZFACILITYTYPETRANSLATION.zidmtrip,ZFACILITYTYPETRANSLATION.zname";

            cursor = db.queryJoinGrouped("ZPOI", joinings, projection, selection, null, groupBy, true);

            // Rows are grouped by their second column. Rows (Wifi, Internet), (Cable, Internet),
            // (Pool, Leisure) give {Internet=[Wifi, Cable], Leisure=[Pool]}, and names keep the
            // cursor's order within each list.
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String fac = cursor.getString(1);
                if (facilityList.containsKey(fac)) {
                    facilityList.get(fac).add(name);
                } else {
                    ArrayList<String> nameList = new ArrayList<>();
                    nameList.add(name);
                    facilityList.put(fac, nameList);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return facilityList;
    }

    /**
     * Upsert into ZPOIVISIT keyed by the (ZPOI, ztrip) pair. zvisited is stored as "1" or "0".
     * Returns true when a row was updated or inserted.
     */
    public final boolean saveVisit(boolean isAdded, int pk, int mtripIdMainTrip) {
        boolean result = false;
        clearValues();
        try {
            values.put("ZPOI", pk);
            values.put("zvisited", isAdded ? "1" : "0");
            values.put("ztrip", mtripIdMainTrip);

            // The existence check must run before setTimestamps, because it decides whether
            // ZCREATEDAT is written as well.
            boolean isExist = isVisited(pk, mtripIdMainTrip);
            setTimestamps(isExist, values);

            if (isExist) {
                result = db.update("ZPOIVISIT", "ZPOI=" + pk + " AND ztrip=" + mtripIdMainTrip, values) > 0;
                // If the update reports no changed rows, the row is inserted instead. Because
                // ZCREATEDAT was not set in that case, only ZUPDATEDAT is filled for the new row.
                if (!result) {
                    long id = db.insert("ZPOIVISIT", values);
                    result = id > 0;
                }
            } else {
                long id = db.insert("ZPOIVISIT", values);
                result = id > 0;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            clearValues();
        }
        return result;
    }

    /**
     * Stamps the values with CommonUtils.localTimeNow().
     */
    public static void setTimestamps(boolean isUpdate, ContentValues values) {
        long between = CommonUtils.localTimeNow();
        putTimestamps(isUpdate, values, between);
    }

    /**
     * A new row gets the same value in both ZCREATEDAT and ZUPDATEDAT. An update writes only
     * ZUPDATEDAT, so the original creation time is kept.
     */
    public static void putTimestamps(boolean isUpdate, ContentValues values, long between) {
        if (isUpdate) {
            values.put("ZUPDATEDAT", between);
        } else {
            values.put("ZCREATEDAT", between);
            values.put("ZUPDATEDAT", between);
        }
    }

    /**
     * True when the POI has a visited row in any active trip. The ordering puts main trips first,
     * but since only the presence of a row is checked, the ordering does not change the result. An
     * idPoi below -1 returns false.
     */
    public final boolean hasVisitedMainTrip(int idPoi) {
        boolean result = false;
        Cursor cursor = null;
        try {
            if (idPoi < -1) {
                return false;
            }
            String[] projection = new String[]{"ZPOIVISIT.z_pk"};
            String addition = "ztrip.ZISACTIVE=1 AND ZPOI=" + idPoi + " AND ZPOIVISIT.zvisited=1";
            String leftJoin = " LEFT JOIN ztrip ON ztrip.z_pk=ZPOIVISIT.ztrip";
            // LIMIT 1 rides inside the orderBy string so that it lands at the end of the generated
            // SQL.
            String orderBy = " ztrip.zismain=1 DESC LIMIT 1 ";
            cursor = db.queryJoin("ZPOIVISIT", leftJoin, projection, addition, new String[]{}, orderBy);

            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns the open cursor, ordered by z_pk. The caller must close it.
     */
    public final Cursor getDeletedObjects() {
        return db.queryOrdered("ZDELETEDOBJECTS", PoiQueries.deletedObjectColumns, null, null, "z_pk");
    }

    /**
     * Returns an open cursor over favourite POIs, which the caller must close.
     */
    public final Cursor getFavoritePois() {
        return db.queryOrdered("ZPOI", PoiQueries.poiSyncColumns, "zfavorite=1", null, null);
    }

    /**
     * Returns one formatted line per kind of item waiting to be shared, with zero counts left out.
     * It uses the context argument rather than the inherited field.
     */
    public final ArrayList<String> getShareCounts(Context context) {
        Cursor cursor = null;
        ArrayList<String> found = new ArrayList<>();
        try {
            // Unlike getSuggestionCount, this rating count does not require a synced POI. The
            // picture count below is also not limited to the selected guide's cities.
            String ratSubQ = "SELECT COUNT(*) FROM ZUSERRATING where (ZUSERRATING.zalreadysuggested=0 OR ZUSERRATING.zalreadysuggested is null)";
            String revSubQ = "SELECT COUNT(*) FROM ZREVIEW " +
                    "LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI " +
                    "WHERE (((ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) " +
                    "AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) " +
                    "AND ZPOI.zidmtrip>0) OR zreview.zuserAskToPostOnFacebook=1)";
            String picSubQ = "SELECT COUNT(*) " +
                    "FROM ZPICTURE  " +
                    "WHERE (  " +
                    "ZPICTURE.zPOI>0 " +
                    "AND (ZPICTURE.zidmtrip is null OR ZPICTURE.zidmtrip=0) " +
                    "AND (ZPICTURE.zalreadysuggested=0 OR ZPICTURE.zalreadysuggested is null) " +
                    "AND (ZPICTURE.zissuggest=1 ))";
            String POICorrectionsubQ = " SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION";
            String POInOInterest = "SELECT COUNT(*) FROM zguide " +
                    "left join zcity city on city.zguide=zguide.zidmtrip " +
                    "left join zpoi on zpoi.zcity=city.zidmtrip " +

                    "WHERE  zguide.zisselected=1 ";

            String whereTagPOI = " AND ((zpoi.zidmtrip is null OR zpoi.zidmtrip=0) " +
                    "AND (zpoi.zalreadysuggested=0 OR zpoi.zalreadysuggested is null) " +
                    "AND (zpoi.zisprivate is null OR zpoi.zisprivate=0)) ";

            POInOInterest += whereTagPOI;
            // "%1$d" is passed in as an argument, so it survives in the label as a placeholder to
            // be filled later. Quotes in the type word are doubled because the label becomes a
            // quoted SQL column alias.
            String sugRatingsLabel = context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.rating_s_).replaceAll("'", "''"));
            String sugReviewsLabel = context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.review_s_).replaceAll("'", "''"));
            String sugPicturesLabel = context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.picture_s_).replaceAll("'", "''"));
            String sugPOILabel = context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.point_s__of_interest).replaceAll("'", "''"));
            String sugPOICorrectionsLabel = context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.point_of_interest_correction_s_).replaceAll("'", "''"));
            String sugPostcardLabel = context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.postcard_s_).replaceAll("'", "''"));

            // Each column is named after its label so the count can be formatted into it below
            String join = "SELECT  ( %s ) AS '%s' , (%s) AS '%s', (%s) AS '%s' , (%s) AS '%s' , ( %s ) AS '%s',(SELECT COUNT(*) FROM zpostcard) AS '%s'";
            String query = String.format(join, ratSubQ, sugRatingsLabel, revSubQ, sugReviewsLabel, picSubQ, sugPicturesLabel, POInOInterest, sugPOILabel, POICorrectionsubQ, sugPOICorrectionsLabel, sugPostcardLabel);
            cursor = rawQuery(query, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int num = cursor.getInt(i);
                    if (num > 0) {
                        String name = cursor.getColumnName(i);
                        // Applying each column name as a format fills in its count. A label of the
                        // form "%1$d X" with a count of 3 becomes "3 X", and lines follow column
                        // order.
                        found.add(String.format(name, num));
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return found;
    }

    /**
     * A remote id of zero or less returns 0, while a valid id with no matching row returns -1.
     */
    public final int getPkForRemoteId(int remoteId, String tableName) {
        if (remoteId <= 0) {
            return 0;
        }
        return getPkByRemoteIdString(String.valueOf(remoteId), tableName);
    }

    /**
     * remoteIdString is written unquoted into the WHERE clause, so it must be numeric text. A
     * blank string, no match or an error returns -1.
     */
    public final int getPkByRemoteIdString(String remoteIdString, String tableName) {
        Cursor cursor = null;
        try {
            if (!CommonUtils.isBlank(remoteIdString)) {
                cursor = rawQuery("SELECT z_pk FROM " + tableName + " WHERE zidmtrip=" + remoteIdString, (String[]) null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Reads the selected guide's default sort key and its ascend flag. The active tour subject's
     * default key replaces the guide's when the subject item's zidmtrip is at least 1 and not
     * empty. A null key name becomes "".
     */
    public final Object[] getSortKeyConfig() {
        Cursor cursor = null;
        try {
            String sql = " SELECT distinct zsortkey.zsortkey  , CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  THEN SORTKEYCONFITEMDEFAULT.ZASCEND else SUBJECTSORTKEYCONFITEM.ZASCEND end  " +
                    "FROM zguide  LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1  LEFT JOIN zsubject ON ZSUBJECT.ztype='tour' AND zsubject.zisactive=1 LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1  LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY  ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END  " +
                    "where  zguide.zisselected=1 ";
            cursor = rawQuery(sql, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Object[]{
                        CommonUtils.nullToEmpty(cursor.getString(0)),
                        cursor.getInt(1)
                };
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        // The fallback array holds the String "1" at index 1, while the success path holds an
        // Integer, so callers must accept either type there.
        return new String[]{"popularityRank", Integer.valueOf(1).toString()};
    }

    /**
     * Returns the phone, website and email from the first ZBOOKINGINFO row for pk that has at
     * least one of them non-empty. It returns null for a pk of zero or less, when no row
     * qualifies, or on error.
     */
    public final ContactInfo getBookingInfo(int pk) {
        if (pk <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            String sql = "SELECT ZPHONE,ZWEBSITE,ZEMAIL FROM ZBOOKINGINFO WHERE  ZPOI =" + pk + " AND ((ZPHONE is not null AND ZPHONE != '') OR (ZWEBSITE is not null AND ZWEBSITE != '') OR (ZEMAIL is not null AND ZEMAIL != '') ) ";
            cursor = rawQuery(sql, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                ContactInfo info = new ContactInfo();
                info.phone = cursor.getString(0);
                info.website = cursor.getString(1);
                info.email = cursor.getString(2);
                return info;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Looks up the display name for a sort key in the resolved language, using the same language
     * rule as getFacilitiesByType. The key is bound as a parameter, and the method returns null
     * when no row matches.
     */
    public final String getSortKeyName(String sorTkeyName) {
        String name = null;
        Cursor cursor = null;
        try {
            String sql = " SELECT "
                    + PoiQueries.coalesceColumns("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                    + " FROM ZSORTKEY  left join zguide on zguide.zisselected=1  "
                    + "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  "
                    + "left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  "
                    + "left join ZLANGUAGE LANGUAGE on case when  ( "
                    + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( "
                    + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                    + " ) ==1  "
                    + "then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  "
                    + "left join ZTRANSLATION SORTKEYTRANSLATION on SORTKEYTRANSLATION.ZMODELTYPE='sort_key'  "
                    + "and ZSORTKEY.zidmtrip=SORTKEYTRANSLATION.ZMODELID  "
                    + "and SORTKEYTRANSLATION.zlanguage=LANGUAGE.ZCODE  "
                    + "WHERE ZSORTKEY.ZSORTKEY= ? ";
            cursor = rawQuery(sql, new String[]{sorTkeyName});
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return name;
    }

    /**
     * Returns {id, color, symbol} for each subject. On error it returns null rather than an empty
     * list.
     */
    public final ArrayList<String[]> getSubjectColors() {
        Cursor cursor = null;
        ArrayList<String[]> subjectColors = new ArrayList<>();
        try {
            cursor = db.queryOrdered("ZSUBJECT", new String[]{"zidmtrip", "ZCOLOR", "ZSYMBOL"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getInt(0) == 900002) {
                    // For subject 900002 the color is replaced with the darkGreyColor resource.
                    // The 0xFFFFFF mask drops the alpha byte, so 0xFF333333 becomes "#333333".
                    String hex = String.format("#%06X", 0xFFFFFF & AppUtils.getColor(context, R.color.darkGreyColor));
                    subjectColors.add(new String[]{cursor.getString(0), hex, cursor.getString(2)});
                } else {
                    subjectColors.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                }
            }
            return subjectColors;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Among POIs in active tour subjects of the selected guide that relate to pk and carry tag
     * 202, this returns the z_pk with the highest zpopularityrank. It returns -1 when there is no
     * such POI, when pk is zero or less, or on error.
     */
    public final int getTopRelatedPoi(int pk) {
        if (pk <= 0) {
            return -1;
        }
        Cursor cursor = null;
        try {
            String sql = " SELECT ZPOI.z_pk FROM zsubject  " +
                    "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                    "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  " +
                    "left join zpoi on zpoi.zcity=city.zidmtrip  " +
                    "LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip " +
                    "LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' " +
                    "WHERE  zguide.zisselected=1  AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi =" + pk + " AND zmodeltag.ztag=202 order by ZPOI.zpopularityrank desc LIMIT 1 ";

            cursor = rawQuery(sql, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Maps each active, visible source type name to its URL for the POI with model id pk. If a
     * name appears twice, the later row overwrites the earlier one. A pk of zero or less, or an
     * error, gives an empty map.
     */
    public final HashMap<String, String> getSourceUrls(int pk) {
        HashMap<String, String> sourceUrlsList = new HashMap<>();
        if (pk <= 0) {
            return sourceUrlsList;
        }
        Cursor cursor = null;
        try {
            String query = " SELECT distinct(ZSOURCETYPE.ZNAME),ZSOURCE.zurl FROM zsource " +
                    "LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP " +
                    "WHERE " +
                    "ZSOURCETYPE.ZISACTIVE=1 AND " +
                    "ZSOURCETYPE.zvisible=1 AND " +
                    "(ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID= " + pk + ")";
            cursor = rawQuery(query, (String[]) null);

            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String url = cursor.getString(1);
                sourceUrlsList.put(name, url);
            }

            sourceUrlsList.containsKey("mTrip");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return sourceUrlsList;
    }
}
