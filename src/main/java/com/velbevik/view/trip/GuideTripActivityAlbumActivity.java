/*
 * Shows the pictures of one selected place full screen in read-only mode. The base album viewer
 * asks this subclass for the cursor, the current location and single pictures, and each comes from
 * MtripDao using the place id stored in preferenceStore under poiIdKey(). The starting picture
 * index is read from the same store under selectionKey() when the cursor is built. Every can…
 * check answers false and the save, caption and share hooks do nothing, so locating, caption
 * editing, deleting and sharing are all turned off.
 */
package com.velbevik.view.trip;

import android.content.Intent;
import android.database.Cursor;
import android.view.GestureDetector;
import android.widget.TextView;

import com.velbevik.dao.BaseDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;
import com.velbevik.view.fragment.picture.CaptionDialog;

/**
 * Full screen viewer for the pictures of the selected place
 */
public class GuideTripActivityAlbumActivity extends BaseAlbumPictureFullScreenActivity implements GestureDetector.OnGestureListener, CaptionDialog.OnNoteSavedListener {
	
	@Override
	public final void handleBackButton() {
		// The base handling runs first, and finish() then closes this viewer in every case.
		super.handleBackButton();
		finish();
	}
	
	/**
	 * Load the pictures of the selected place, or null when no place is selected
	 */
	@Override
	protected final Cursor getAlbumCursor() {
		int poiId = preferenceStore.getInt(poiIdKey());
		Cursor cResult = null;
		// An id of zero or below counts as no selection: null is returned and pictureIndex keeps
		// its previous value.
		if (poiId > 0) {
			pictureIndex = preferenceStore.getInt(selectionKey());
			cResult = Picture.queryPicturesByPoi(poiId, MtripDao.getInstance(getApplicationContext()));
		}
		return cResult;
	}

	@Override
	protected final org.mapsforge.a.a.a_2 getCurrentLocation() {
		return Poi.findPoi(preferenceStore.getInt(poiIdKey()), MtripDao.getInstance(getApplicationContext()));
	}

	@Override
	protected final BaseDao getPictureDao() {
		// The settings object from getSettings() serves as the picture DAO here.
		return getSettings();
	}

	@Override
	protected final boolean hasPicture(String pictureFileName) {
		// A picture counts as present when MtripDao finds a row for that file name.
		return loadPicture(pictureFileName) != null;
	}

	@Override
	protected final Picture loadPicture(String fileName) {
		return Picture.findByFileName(MtripDao.getInstance(getApplicationContext()), fileName);
	}

	
	/**	--Disabled actions--  */

	@Override
	protected final boolean canLocateOnMap() {
		return false;
	}

	@Override
	protected final boolean canEditCaption() {
		return false;
	}

	@Override
	protected final boolean canDelete() {
		return false;
	}

	@Override
	protected final boolean isPictureDeletable(String pictureFileName) {
		return false;
	}

	@Override
	protected final Picture findPicture(String filename) {
		return null;
	}
	
	@Override
	protected final void saveLocation(double latitude, double longitude, String pictureName) {}

	@Override
	protected final void savePictureLocation(int poiId, int position, Picture picture) {}

	@Override
	protected final void savePicture(Picture picture) {}

	@Override
	protected final void showCaption(String text, TextView textContainer) {}

	@Override
	protected final void sendIntent(Intent shareIntent) {}
}
