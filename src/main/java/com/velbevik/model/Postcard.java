/*
 * Stores one postcard row, holding a creation time and a picture value, through the DAO.
 */
package com.velbevik.model;

import android.content.ContentValues;

import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;

public final class Postcard {

	public long createdAt;
	public String picture;

	/**
	 * Returns true only when insert returns a positive row id; a thrown error is logged and
	 * returns false.
	 */
	public static boolean save(final MtripDao dao, final Postcard postcard) {
		boolean result = false;
		try {
			final ContentValues values = new ContentValues();
			values.put("ZCREATEDAT", postcard.createdAt);
			values.put("zpicture", postcard.picture);

			if (dao.insert("zpostcard", values) > 0) {
				result = true;
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return result;
	}
}
