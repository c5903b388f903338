/*
 * Review model with static helpers for reviews that have no server id, meaning zidmtrip is 0 or
 * NULL. A new review goes through postReview into DataStore, and then an automatic sync starts.
 * For a city SKU, getReviewsJson exports the reviews not yet suggested as JSON.
 * markReviewsSuggested uses the same filter to set their zalreadysuggested flag, so calling it
 * after an export keeps those reviews out of the next one. The two prompt methods flip
 * ZUSERASKTOPOSTONFACEBOOK on a POI's reviews.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Review {

	public String poiName;
	public String text;
	public String name;
	public Date createdAt;
	public float rating;
	public int poiId;

	/**
	 * Only poi_id, name, text and the given id are written; a JSONException is swallowed, so a
	 * partly filled object can be returned.
	 */
	private String toJson(String iphonepoiid) {
		JSONObject object = new JSONObject();
		try {
			object.put("poi_id", poiId);
			object.put("name", name);
			object.put("text", text);
			object.put("iphone_poi_id", iphonepoiid);
		} catch (JSONException e) {
		}
		return object.toString();
	}

	/**
	 * The argument is compared with ZPOI.Z_PK. A review joins by server POI id, by local POI id or
	 * by share id, whichever matches. Because the NULL test on ZREVIEW.zidmtrip also holds when no
	 * review joins, a POI without a local review still returns a row whose text is null.
	 */
	public static Review loadReview(final int reviewId, final Database db) {
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(" "
							+ "SELECT "
							+ PoiQueries.coalesceColumns("POITRANSLATION.ZNAME", "ZPOI.zname")
							+ " AS ZA_ZNAME, ZREVIEW.ZTEXT,ZUSERRATING.ZRATING,ZREVIEW.ZCREATEDAT "
							+ " FROM ZPOI  left join zguide on zguide.zisselected=1  "
							+ "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and "
							+ "ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  "
							+ "left join ZLANGUAGE LANGUAGE on case when  ( "
							+ "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
							+ " ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= "
							+ "LANGUAGEDEFAULT.ZIDMTRIP end " + SqlFragments.joinPoiTranslation("ZPOI.zidmtrip")
							+ " LEFT JOIN ZREVIEW ON" + " (  ZPOI.ZIDMTRIP>0 and ZREVIEW.ZPOI = ZPOI.ZIDMTRIP ) "
							+ "or ( ifnull(ZREVIEW.ZPOIIDLOCAL,'')!='' and ZREVIEW.ZPOIIDLOCAL=ZPOI.ZIDLOCAL ) "
							+ "or (  ZPOI.ZIDSHARE>0 and ZREVIEW.ZPOIIDSHARE=ZPOI.ZIDSHARE )  LEFT JOIN ZUSERRATING ON "
							+ "ZUSERRATING.ZPOI=ZPOI.Z_PK  WHERE  (ZREVIEW.zidmtrip=0 OR "
							+ "ifnull( ZREVIEW.zidmtrip , '') = '') AND  ZPOI.Z_PK =" + reviewId, null);
			final Review review = new Review();
			// No row, or any failure, gives null rather than an empty Review.
			if (cursor != null && cursor.moveToFirst()) {
				review.poiName = cursor.getString(0);
				review.text = cursor.getString(1);
				review.rating = cursor.getFloat(2);
				review.createdAt = CommonUtils.toDate(cursor.getLong(3));
			} else {
				return null;
			}
			return review;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	/**
	 * The text is normalized and the review gets the current time in milliseconds, the "me" string
	 * resource as name and a fresh local id. It returns true only when both the save and the sync
	 * start complete without throwing.
	 */
	public static boolean postReview(final int poiId, final String text, final Context context) {
		try {
			final com.velbevik.dao.entity.Review review = new com.velbevik.dao.entity.Review();
			review.poiId = poiId;
			review.text = CommonUtils.normalizeText(text);
			review.createdAt = System.currentTimeMillis();
			review.name = context.getString(R.string.me);
			review.localId = CommonUtils.newLocalId();
			DataStore.getInstance(context).saveReview(review, true);
			SyncLauncher.startAutoSync(context);
			return true;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	/**
	 * Clears the prompt flag on every review of this POI that has no server id, and returns true
	 * when at least one row changed.
	 */
	public static boolean disableFacebookPrompt(final Database db, final int poiId) {
		boolean result = false;
		try {
			final ContentValues values = new ContentValues();
			values.put("ZUSERASKTOPOSTONFACEBOOK", false);
			if (db.update("zreview", "(zidmtrip=0 OR zidmtrip is null) AND ZPOI=".concat(String.valueOf(poiId)),
					values) > 0) {
				result = true;
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return result;
	}

	/**
	 * Unlike the disable case, this sets the flag only on reviews with ZALREADYSUGGESTED=0, so
	 * reviews already suggested stay unflagged.
	 */
	public static boolean enableFacebookPrompt(final Database db, final int poiId) {
		boolean result = false;
		try {
			final ContentValues values = new ContentValues();
			values.put("ZUSERASKTOPOSTONFACEBOOK", true);
			if (db.update("zreview",
					"zreview.ZALREADYSUGGESTED=0 AND (zreview.zidmtrip=0 OR zreview.zidmtrip is null) AND ZPOI="
							.concat(String.valueOf(poiId)), values) > 0) {
				result = true;
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return result;
	}

	/**
	 * Single quotes in the SKU are doubled to keep the SQL literal intact. Only reviews whose POI
	 * has a positive server id and that are not yet suggested are exported. The result is never
	 * null.
	 */
	public static JSONArray getReviewsJson(final Database db, final String cityskey, final String iphonepoiid) {
		Cursor cursor = null;
		final JSONArray result = new JSONArray();
		try {
			cursor = db.query("ZREVIEW",
					" LEFT JOIN ZPOI ON zreview.ZPOI=ZPOI.zidmtrip LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP",
					new String[] { "ZREVIEW.ztext", "ZREVIEW.zname", "ZPOI.zidmtrip" },
					" zcity.ZSKU = '" + String.valueOf(cityskey).replace("'", "''")
							+ "' AND (ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0",
					null, null);
			// Every exported review takes its name from the current user's link, read once before
			// the loop, instead of the stored review name.
			final UserInfo user = AppSettings.getInstance(db.context).getUser(db.context);
			while (cursor != null && cursor.moveToNext()) {
				try {
					final Review review = new Review();
					review.text = cursor.getString(0);
					review.name = user.link;
					review.poiId = cursor.getInt(2);
					result.put(new JSONObject(review.toJson(iphonepoiid)));
				} catch (JSONException e) {
					AppUtils.logError(e, false);
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}

		return result;
	}

	/**
	 * Call this after getReviewsJson with the same SKU so the exported reviews are not returned
	 * again. The subquery limits the update to POIs in that city with a positive server id, and it
	 * returns true when any row changed.
	 */
	public static boolean markReviewsSuggested(final Database db, final String cityskey) {
		boolean result = false;
		try {
			final String where = "(ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND zreview.ZPOI IN ( SELECT ZPOI.ZIDMTRIP FROM ZREVIEW LEFT JOIN ZPOI ON zreview.ZPOI=ZPOI.zidmtrip LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP WHERE ZPOI.ZIDMTRIP>0 AND zcity.ZSKU ='"
					+ String.valueOf(cityskey).replace("'", "''") + "')";

			final ContentValues values = new ContentValues();
			values.put("zalreadysuggested", "1");

			if (db.update("ZREVIEW", where, values) > 0) {
				result = true;
			}

		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return result;
	}
}
