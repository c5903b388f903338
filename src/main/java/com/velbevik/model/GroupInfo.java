/*
 * Stores and reads a travel group's profile in the ZGROUPINFO table. saveFromJson turns the first
 * object of a server JSON array into one inserted row, choosing double-resolution pictures on
 * tablets and refreshing a logo file on disk. loadForCurrentUser reads a row back into a GroupInfo
 * and prefers the group of the main voyage. clearGroups removes those rows together with custom
 * ancillaries. The logo file name built while saving is the same one getLogoFileName returns, so
 * callers can find the image by group id. Failures are logged and swallowed rather than thrown.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velbevik.api.NetworkUtils;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

public final class GroupInfo {

    public int groupId;
    public String name;
    public String address1;
    public String email;
    public String address2;
    public String corporateId;
    public String officeId;
    public String city;
    public String country;
    public String zip;
    public String phone;
    public String website;
    public String description;
    public String fbPage;
    public String twPage;
    public String forwardEmail;
    public String pictureBig;
    /**
     * Filled from the server's "id" field and stored as zidshare, separate from groupId.
     */
    public int idShare;
    /**
     * Parsed from the ZGROUPCONTACTS column; stays null when that column is empty.
     */
    public JSONObject contacts;
    /**
     * True only when the stored ZHAS_REVIEW_ACTIVITIES value is exactly 1.
     */
    public boolean hasReviewActivities;

    public GroupInfo(int groupId) {
        this.groupId = groupId;
    }

    public GroupInfo() {
    }

    /**
     * Passes the user id from app settings, so a group saved for that user can be found even when
     * no main voyage points to a group.
     */
    public static GroupInfo loadForCurrentUser(Database db) {
        return loadCurrentGroup(AppSettings.getUserId(db.context), db);
    }

    /**
     * Returns null when no row matches or when any step throws; the cursor is closed in every
     * case.
     */
    private static GroupInfo loadCurrentGroup(int userId, Database db) {
        Cursor cur = null;
        try {
            // With userId 42 the WHERE clause gains " or zgroupinfo.zuser=42"; with userId 0 or
            // less, only the main voyage's group can match.
            String query = "SELECT ZGROUPINFO.ZGROUPID, " +
                    "ZGROUPINFO.ZNAME, " +
                    "ZGROUPINFO.zphone, " +
                    "ZGROUPINFO.zemail, " +
                    "ZGROUPINFO.zwebsite, " +
                    "ZGROUPINFO.zdescription, " +
                    "ZGROUPINFO.zfb_page, " +
                    "ZGROUPINFO.zpicture_big, " +
                    "ZGROUPINFO.zpicture_big_x2, " +
                    "ZGROUPINFO.zidshare, " +
                    "ZGROUPINFO.zaddress1, " +
                    "ZGROUPINFO.ztwpage, " +
                    "ZGROUPINFO.zaddress2, " +
                    "ZGROUPINFO.zcity, " +
                    "ZGROUPINFO.zcountry, " +
                    "ZGROUPINFO.zzip , " +
                    "ZGROUPINFO.zforward_email , " +
                    "ZGROUPINFO.ZHAS_REVIEW_ACTIVITIES , " +
                    "ZGROUPINFO.ZGROUPCONTACTS , " +
                    "ZGROUPINFO.ZOFFICEID , " +
                    "ZGROUPINFO.ZCORPORATEID , " +
                    "(select zvoyage.ZGROUPID from zvoyage where zismain=1) as CURRENT_TRAVEL_GROUP_ID " +
                    "FROM ZGROUPINFO" +
                    " WHERE  CURRENT_TRAVEL_GROUP_ID>0 and zgroupinfo.zgroupid=CURRENT_TRAVEL_GROUP_ID " + (userId > 0 ? " or zgroupinfo.zuser=" + userId : "") +
                    " order by case when zgroupinfo.zgroupid=CURRENT_TRAVEL_GROUP_ID then 1 else 10 end asc ";

            // Because AND binds tighter than OR, any group whose zuser matches the user is also
            // returned. The ORDER BY puts the main voyage's group first, and moveToFirst uses only
            // the first row.
            cur = db.rawQuery(query, null);

            if (cur != null && cur.moveToFirst()) {
                // Indexes follow the SELECT list order, so adding or reordering a selected column
                // shifts every index after it.
                GroupInfo info = new GroupInfo(cur.getInt(0));
                info.name = CommonUtils.clean(cur.getString(1));
                info.phone = CommonUtils.clean(cur.getString(2));
                info.email = CommonUtils.clean(cur.getString(3));
                info.website = CommonUtils.clean(cur.getString(4));
                info.description = CommonUtils.clean(cur.getString(5));
                info.fbPage = CommonUtils.clean(cur.getString(6));
                info.pictureBig = CommonUtils.clean(cur.getString(7));
                info.idShare = cur.getInt(9);
                info.address1 = CommonUtils.clean(cur.getString(10));
                info.twPage = CommonUtils.clean(cur.getString(11));
                info.address2 = CommonUtils.clean(cur.getString(12));
                info.city = CommonUtils.clean(cur.getString(13));
                info.country = CommonUtils.clean(cur.getString(14));
                info.zip = CommonUtils.clean(cur.getString(15));
                info.forwardEmail = CommonUtils.clean(cur.getString(16));
                info.hasReviewActivities = cur.getInt(17) == 1;
                info.corporateId = CommonUtils.clean(cur.getString(20));
                info.officeId = CommonUtils.clean(cur.getString(19));
                String groupContactsList = cur.getString(18);
                // A malformed contacts string makes the JSONObject constructor throw; the catch
                // below logs it, and the method returns null instead of a partly filled object.
                if (!CommonUtils.isEmpty(groupContactsList)) {
                    info.contacts = new JSONObject(groupContactsList);
                }
                return info;
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            AppUtils.closeCursor(cur);
        }
        return null;
    }


    /**
     * Stores only the first object of the array and does nothing when json is null or its first
     * element is not an object. userId is saved as ZUSER, which loadCurrentGroup later matches,
     * and publicGroup decides whether the logo is downloaded.
     */
    public static void saveFromJson(Database db, JSONArray json, int userId, boolean publicGroup) {
        if (json == null) {
            return;
        }
        try {

            boolean isTablet = AppSettings.getInstance(db.context).isTablet();
            try {
                JSONObject group_info = json.optJSONObject(0);
                if (group_info == null) {
                    return;
                }
                ContentValues gvals = new ContentValues();
                gvals.put("ZGROUPCONTACTS", group_info.optString("group_contacts"));
                gvals.put("ZUSER", userId);
                gvals.put("zaddress1", group_info.optString("address1"));
                gvals.put("zaddress2", group_info.optString("address2"));
                gvals.put("ZGROUPID", group_info.optInt("group_id"));
                gvals.put("zidshare", group_info.optInt("id"));
                gvals.put("zcity", group_info.optString("city"));
                gvals.put("zcountry", group_info.optString("country"));
                gvals.put("zdescription", group_info.optString("description"));
                gvals.put("zemail", group_info.optString("email"));
                gvals.put("zfb_page", group_info.optString("fb_page"));
                gvals.put("zname", group_info.optString("name"));
                gvals.put("zphone", group_info.optString("phone"));
                gvals.put("ztwpage", group_info.optString("tw_page"));
                gvals.put("ZOFFICEID", group_info.optString("office_id"));
                gvals.put("ZCORPORATEID", group_info.optString("corporate_id"));
                // Stored as 1 or 0, so the reader's test against 1 maps the value back to a
                // boolean.
                gvals.put("ZHAS_REVIEW_ACTIVITIES", group_info.optBoolean("can_review_activities") ? 1 : 0);
                // A missing or empty language_code falls back to "en".
                if (!CommonUtils.isEmpty(group_info.optString("language_code"))) {
                    gvals.put("zlanguage", group_info.optString("language_code"));
                } else {
                    gvals.put("zlanguage", "en");
                }
                // On a tablet with a non-empty picture_big_x2, that picture is stored in
                // zpicture_big; otherwise picture_big is used. zpicture_app follows the same rule
                // with picture_app_x2.
                String bigPicColumnName = "picture_big";
                if (isTablet && !CommonUtils.isEmpty(group_info.optString("picture_big_x2"))) {
                    bigPicColumnName = "picture_big_x2";
                }
                gvals.put("zpicture_app", isTablet && !CommonUtils.isEmpty(group_info.optString("picture_app_x2")) ? group_info.optString("picture_app_x2") : group_info.optString("picture_app"));
                String bigPic = group_info.optString(bigPicColumnName);
                gvals.put("zpicture_big", bigPic);
                gvals.put("zwebsite", group_info.optString("website"));

                gvals.put("zforward_email", group_info.optString("forward_email"));
                gvals.put("zzip", group_info.optString("zip"));
                db.insert("ZGROUPINFO", gvals);
                // The logo file is touched only when a big picture value exists, so an empty value
                // leaves any earlier file in place.
                if (!CommonUtils.isEmpty(bigPic)) {
                    // The file is named from the group_id string, which matches getLogoFileName.
                    // getString throws when group_id is absent; the catch below logs that after
                    // the row has already been inserted.
                    String graphicFilePath = StoragePaths.getInstance(db.context).getGraphicsPath() + "/picture_app_logo_img_" + group_info.getString("group_id") + ".png";
                    File graphicFile = new File(graphicFilePath);
                    // The old file is deleted for every group, but only public groups get a new
                    // one written, so other groups end up with no logo file.
                    if (graphicFile.exists() == true) {
                        graphicFile.delete();
                    }
                    if (publicGroup) {
                        NetworkUtils.writeFile(bigPic, graphicFilePath, db.context);
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        }
    }

    /**
     * Removes every group row and the ancillaries flagged ZISCUSTOM=1, and returns true whether or
     * not the deletes succeeded.
     */
    public static boolean clearGroups(Database db) {
        try {
            db.delete("ZGROUPINFO", null);
            db.delete("ZANCILLARY", "ZISCUSTOM=1");
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        }
        return true;
    }

    /**
     * Matches the file name written by saveFromJson; for example, group 7 gives
     * picture_app_logo_img_7.png.
     */
    public String getLogoFileName() {
        return "picture_app_logo_img_" + groupId + ".png";
    }
}
