package com.velbevik.dao;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A store of pictures that album screens read through one handle: JournalDao for journal
 * pictures, ImageFileCache for guide and own POI pictures.
 */
public interface BaseDao {

	/**
	 * Decodes the stored picture of this file name, or returns null when it can't be read.
	 */
	Bitmap loadBitmap(String fileName, Context context);
}
