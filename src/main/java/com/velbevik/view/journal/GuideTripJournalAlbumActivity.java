/*
 * Shows the trip journal's pictures full screen. It fills the hooks of
 * BaseAlbumPictureFullScreenActivity with data manager calls keyed by image name or URL. The album
 * rows come from the entry ids in the "KY_POI_LIST" extra. The entry id stored in prefs under
 * poiIdKey() picks the first picture and also feeds the current location and map imports. Captions
 * join each entry's comment with its formatted date, and leaving the screen opens the journal main
 * screen.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.GestureDetector;
import android.view.View;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.dao.BaseDao;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;
import com.velbevik.dao.MtripDao;

import java.text.SimpleDateFormat;

public class GuideTripJournalAlbumActivity extends BaseAlbumPictureFullScreenActivity implements GestureDetector.OnGestureListener {

    private SimpleDateFormat dateFormat;

    /**
     * Runs the base back handling before opening the journal main screen.
     */
    @Override
    public final void handleBackButton() {
        super.handleBackButton();
        AppNavigator.openJournalMain((Activity) this, true);
    }
    
    /**
     * Calls deleteEntryByImage for the image and hands its boolean back to the base class.
     */
    @Override
    protected final boolean isPictureDeletable(String currentImageUrl) {
        return getDataManager().deleteEntryByImage(currentImageUrl);
    }

    @Override
    protected final BaseDao getPictureDao() {
        return getDataManager();
    }

    @Override
    protected final Picture findPicture(String currentImageUrl) {
        return new Picture(getDataManager().getEntryByImageName(currentImageUrl));
    }
    
    /**
     * Ignores the poiId argument and opens the map dialog on the picture's own poiRowId in
     * TRIP_JOURNAL mode, forwarding requestCode.
     */
    @Override
    protected final void savePictureLocation(int poiId, int requestCode, Picture picture) {
        AppNavigator.showMapDialog(this, picture.poiRowId, -1, NavigationMode.TRIP_JOURNAL, true, requestCode);
    }

    @Override
    protected final boolean hasPicture(String url) {
        return getDataManager().getEntryByImageName(url) != null;
    }

    @Override
    protected final void saveLocation(double latitude, double longitude, String currentImageUrl) {
        getDataManager().updateLocationByImage(currentImageUrl, latitude, longitude);
    }
    
    @Override
    protected final void sendIntent(Intent intent) {
        // The import works on the data URI of the received intent together with the stored entry
        // id.
        new MapImportTask(83, this).execute(intent.getData(), prefs.getInt(poiIdKey()));
    }
    
    @Override
    protected final org.mapsforge.a.a.a_2 getCurrentLocation() {
        return Poi.findPoi(prefs.getInt(poiIdKey()), MtripDao.getInstance(getApplicationContext()));
    }
    
    @Override
    protected final Picture loadPicture(String url) {
        return getDataManager().getEntryByImage(url);
    }

    /**
     * A null picture is ignored; otherwise its caption and date in milliseconds are written to the
     * entry matched by image file name.
     */
    @Override
    protected final void savePicture(Picture picture) {
        if (picture == null) {
            return;
        }
        getDataManager().updateEntryText(picture.imageFileName, picture.caption, picture.getDateMillis());
    }
    
    @Override
    protected final boolean canLocateOnMap() {
        return true;
    }
    
    @Override
    protected final boolean canEditCaption() {
        return true;
    }

    @Override
    protected void onDestroy() {
        dateFormat = null;
        super.onDestroy();
    }

    /**
     * Joins the comment and the date, formatted with "EEEE MMM. d H:mm", with a blank line when
     * both exist and shows either one alone. The view is hidden when neither exists or no entry
     * matches the URL.
     */
    @Override
    protected final void showCaption(String url, TextView tv) {
        String note = null, date = null;
        
    	MapMarker entry = getDataManager().getEntryByImageName(url);
        // The view is made visible first, so an entry with neither comment nor date is still
        // hidden by the last branch.
        if (entry != null) {
            tv.setVisibility(View.VISIBLE);

            if (entry.hasComment()) {
                note = entry.comment;
            }

            if (entry.getDate() != null) {
                date = AppUtils.formatDate("EEEE MMM. d H:mm", entry.getDate(), dateFormat, getApplicationContext());
            }
        } 

        if (note != null && date != null) {
            tv.setText(String.format("%s\n\n%s", note, date));
        } else if (note != null) {
            tv.setText(note);
        } else if (date != null) {
            tv.setText(date);
        } else
            tv.setVisibility(View.GONE);
    }

    @Override
    protected final boolean canDelete() {
        return true;
    }
    
    @Override
    protected final Cursor getAlbumCursor() {
        // Stays null, and so is returned as null, when the "KY_POI_LIST" extra is missing or
        // empty.
        Cursor tripJournalCursor = null;

        int[] allEntriesIds = getIntent().getIntArrayExtra("KY_POI_LIST");
        if (allEntriesIds != null && allEntriesIds.length > 0) {
            tripJournalCursor = getDataManager().getEntriesByIds(allEntriesIds);

            int selectedEntryId = prefs.getInt(poiIdKey());
            // A stored id of zero or less skips the search and leaves pictureIndex unchanged.
            if (selectedEntryId > 0) {
                // Finds the row whose first column equals the stored id and makes it the starting
                // picture. For example, rows with ids 5, 9 and 12 and a stored id of 9 give a
                // pictureIndex of 1. With no match, pictureIndex stays unchanged and the cursor is
                // left on the last row it visited.
                for (int i = 0; i < tripJournalCursor.getCount(); ++i) {
                    tripJournalCursor.moveToPosition(i);
                    if (tripJournalCursor.getInt(0) == selectedEntryId) {
                        pictureIndex = i;
                        break;
                    }
                }
            }
        }

        return tripJournalCursor;
    }
}
