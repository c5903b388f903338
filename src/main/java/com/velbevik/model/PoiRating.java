package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user rating of a POI, keyed by the POI's zidmtrip value, with helpers that read and write
 * the ZUSERRATING table.
 */
public final class PoiRating {

	public float rating;
	public int poiId;

	/**
	 * Returns an empty array rather than null when the query fails or finds nothing. Only ratings
	 * not yet marked suggested and linked to a POI with zidmtrip above zero are included. Quotes
	 * in the sku are doubled so the literal stays closed, and a null sku becomes the text "null".
	 */
	public static JSONArray getRatingsJson(Database db, String citySku, String voyageIdIOS) {
		JSONArray all = new JSONArray();
		Cursor cursor = null;
		try {
			cursor = db.queryJoined(
					"ZUSERRATING",//
					" LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.zidmtrip " //
							+ " LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP ",//
					new String[] { "ZUSERRATING.zrating", "ZPOI.zidmtrip" }, // 
					"zcity.ZSKU ='" + String.valueOf(citySku).replace("'", "''") + "' " //
							+ " AND (ZUSERRATING.ZALREADYSUGGESTED=0 " //
							+ " OR ZUSERRATING.ZALREADYSUGGESTED is null) " //
							+ " AND ZPOI.zidmtrip>0 ",//
					null, null);
			JSONObject rateJson;
			while (cursor != null && cursor.moveToNext()) {
				try {
					PoiRating rating = new PoiRating();
					rating.rating = cursor.getFloat(0);
					rating.poiId = cursor.getInt(1);

					// A row whose JSON cannot be built is logged and skipped, so the rest of the
					// array is still returned.
					rateJson = new JSONObject(rating.toJson(voyageIdIOS));

					all.put(rateJson);

				} catch (JSONException e) {
					AppUtils.logException(e, false);
				}

			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return all;
	}

	/**
	 * Returns null if serialising fails; the caller then passes null to the JSONObject
	 * constructor.
	 */
	private String toJson(String voyageIdIOS) {
		JSONObject rate = new JSONObject();
		try {
			rate.put("value", rating);
			rate.put("poi_id", poiId);
			rate.put("iphone_poi_id", voyageIdIOS);
			return rate.toString();
		} catch (JSONException e) {
			AppUtils.logException(e, false);
		}
		return null;
	}

	/**
	 * Marque les ratings de la city comme déjà suggérés
	 * 
	 * @param citySku
	 *            la clé de la city
	 * @return true si au moins un rating a été mis à jour
	 */
	public static boolean markSuggested(Database db, String citySku) {
		// Only rows still unsuggested are touched, so a second call for the same city updates
		// nothing and returns false.
		try {
			ContentValues cv = new ContentValues();
			cv.put("ZALREADYSUGGESTED", 1);
			int i = db.update(
					"ZUSERRATING",
					"(ZUSERRATING.ZALREADYSUGGESTED=0 " //
							+ "OR ZUSERRATING.ZALREADYSUGGESTED is null) " //
							+ "AND ZUSERRATING.ZPOI IN "//
							+ " ( "//
							+ "select ZPOI.zidmtrip " //
							+ " FROM ZUSERRATING " //
							+ " LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.zidmtrip " //
							+ " LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP " //
							+ " WHERE  zcity.ZSKU ='" + String.valueOf(citySku).replace("'", "''") + "'" //
							+ ")"//
					, cv);//
			return i > 0;
		} catch (Throwable e) {
			AppUtils.logException(e, false);
		}

		return false;
	}

	/**
	 * Sauvegarde un rating
	 * 
	 * @param poiId
	 *            l'identifiant du POI
	 * @param rating
	 *            la valeur de la note
	 * @return 1 si la note a été créée<br/>
	 *         -1 si elle a été mise à jour<br/>
	 *         -9 si une erreur est survenue
	 */
	public static int saveRating(Database db, int poiId, float rating) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("ZRATING", rating);
			cv.put("ZPOI", poiId);
			cv.put("ZCREATEDAT", CommonUtils.currentTimeSeconds());
			// The existence check and the write are separate statements, so the update may hit no
			// row and fall back to an insert; that path still returns -1.
			boolean hasRating = hasRating(db, poiId);
			if (hasRating) {
				int affected = db.update("ZUSERRATING", "ZPOI=" + poiId, cv);
				if (affected > 0 == false) {
					db.insert("ZUSERRATING", cv);// aucune ligne mise à jour : on insère
				}
				return -1;
			} else {
				// New rows start unsuggested so that getRatingsJson picks them up.
				cv.put("ZALREADYSUGGESTED", false);
				db.insert("ZUSERRATING", cv);
				return 1;
			}

		} catch (Throwable e) {
			AppUtils.logException(e, false);
			return -9;
		}
	}

	/**
	 * Retourne true si un rating existe pour ce POI
	 * 
	 * @param db la database sur laquelle interroger
	 * @param poiId l'identifiant du POI à rechercher
	 */
	private static boolean hasRating(Database db, int poiId) {
		// Any query error is logged and reported as no rating, which makes saveRating insert.
		Cursor c = null;
		try {
			c = db.query(
					"zuserrating",//
					new String[] { "z_pk" }, //
					"ZPOI=?", //
					new String[] { String.valueOf(poiId) });
			if (c != null && c.moveToFirst())
				return true;
		} catch (Throwable e) {
			AppUtils.logException(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return false;
	}
}
