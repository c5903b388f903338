/*
 * Shows trip journal pictures full screen from the note editor. It fills the base album hooks with
 * data manager calls keyed by image name or URL. The rows come from the entry ids in the
 * "KY_POI_LIST" extra. The entry id stored under poiIdKey() picks the first picture, feeds map
 * imports and the current location, and is passed back to the note editor on leaving. Unlike
 * GuideTripJournalAlbumActivity, it locates pictures on the given poiId in LOCATE_POI mode and
 * deletes through deleteImageFile.
 */
package com.velbevik.view.journal;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.dao.BaseDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;

import java.text.SimpleDateFormat;

public class GuideTripJournalEditNoteAlbumActivity extends BaseAlbumPictureFullScreenActivity {

    private SimpleDateFormat dateFormat;
    
    @Override
    protected final BaseDao getPictureDao() {
        return getDataManager();
    }

    @Override
    protected final Picture findPicture(String currentImageUrl) {
        return new Picture(getDataManager().getEntryByImageName(currentImageUrl));
    }
    
    /**
     * Opens the map dialog on the poiId argument in LOCATE_POI mode, forwarding requestCode.
     */
    @Override
    protected final void savePictureLocation(int poiId, int requestCode, Picture picture) {
        AppNavigator.showMapDialog(this, poiId, -1, NavigationMode.LOCATE_POI, true, requestCode);
    }

    /**
     * Joins the comment and the date, formatted with "EEEE MMM. d H:mm", with a blank line when
     * both exist and shows either one alone. The view is visible only while text is set; it is
     * hidden when no entry matches the URL or the entry has neither value.
     */
    @Override
    protected final void showCaption(String url, TextView tv) {
        String note = null, date = null;
        
        MapMarker entry = getDataManager().getEntryByImageName(url);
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
    protected final boolean hasPicture(String url) {
        return getDataManager().getEntryByImageName(url) != null;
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
                // Makes the row whose first column equals the stored id the starting picture. For
                // example, rows with ids 5, 9 and 12 and a stored id of 9 give a pictureIndex of
                // 1; with no match, pictureIndex stays unchanged.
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

    @Override
    protected final boolean canEditCaption() {
        return true;
    }
    
    @Override
    protected final boolean canLocateOnMap() {
        return true;
    }

    @Override
    protected void onDestroy() {
        dateFormat = null;
        super.onDestroy();
    }
    
    @Override
    protected final void sendIntent(Intent intent) {
        // Imports from the data URI of the received intent together with the stored entry id.
        new MapImportTask(83, this).execute(intent.getData(), prefs.getInt(poiIdKey()));
    }
    
    @Override
    protected final Picture loadPicture(String url) {
        return getDataManager().getEntryByImage(url);
    }

    @Override
    protected final void savePicture(Picture picture) {
        // A null picture is ignored; otherwise caption and date millis are written to the entry
        // matched by image file name.
        if (picture == null) {
            return;
        }
        getDataManager().updateEntryText(picture.imageFileName, picture.caption, picture.getDateMillis());
    }
    
    @Override
    public final void handleBackButton() {
        // Runs the base back handling, then reopens the note editor for the stored entry id.
        super.handleBackButton();
        AppNavigator.openJournalEditNote(this, true, prefs.getInt(poiIdKey()), false, -1);
    }

    @Override
    protected final boolean isPictureDeletable(String currentImageUrl) {
        // Calls deleteImageFile for the image and returns its boolean to the base class.
        return getDataManager().deleteImageFile(currentImageUrl);
    }
    
    @Override
    protected final org.mapsforge.a.a.a_2 getCurrentLocation() {
        // Looks up the stored entry id as a Poi through the MtripDao singleton.
        return Poi.findPoi(prefs.getInt(poiIdKey()), MtripDao.getInstance(getApplicationContext()));
    }
    
    @Override
    protected final void saveLocation(double latitude, double longitude, String currentImageUrl) {
        getDataManager().updateLocationByImage(currentImageUrl, latitude, longitude);
    }
    
}
