/*
 * Runs the editor's save in a fixed order: record the visit, copy the typed note, fill a missing
 * position, write the entry at most once, then return the result and finish. It works only on the
 * activity's package fields entry, poi, noteEdit and isNewEntry, so these must be set up before a
 * click.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;

/**
 * Save handler for the note editor; it writes the entry once and returns its details to the
 * caller.
 */
final class EditNoteSaveAndFinishClickListener implements View.OnClickListener {
    
    final GuideTripJournalEditNoteActivity editActivity;

    EditNoteSaveAndFinishClickListener(GuideTripJournalEditNoteActivity activity) {
        editActivity = activity;
    }

    /**
     * Guards against saving the entry twice if the button is pressed again before the activity
     * finishes.
     */
    private boolean saved = false;

    /**
     * The clicked view is never read, which lets saveNote call this with null.
     */
    @Override
    public final void onClick(View v) {
        // This step and the two below run on every click; only the journal write is held back by
        // saved.
        if (editActivity.poi != null) {
            // A linked POI is marked visited in the main trip before the entry itself is saved.
            MtripDao.getInstance(editActivity.getApplicationContext()).saveVisit(true, editActivity.poi.poiId, Trip.getMainTrip(MtripDao.getInstance(editActivity.getApplicationContext())).dbId);        
        }

        // The typed text reaches the entry here, just before the write.
        editActivity.entry.comment = editActivity.noteEdit.getText().toString();
        // Only an entry without a location is given the latest cached fix; when no fresh fix
        // exists it stays unlocated.
        if (!editActivity.entry.hasLocation()) {
            Location lastLoc = LocationCache.getInstance().getFreshLocation();
            if (lastLoc != null) {
                editActivity.entry.setLatitude(lastLoc.getLatitude());
                editActivity.entry.setLongitude(lastLoc.getLongitude());
            }
        }

        if (!saved) {
            // With a POI picture, the POI's bitmap is stored alongside the entry; otherwise only
            // the entry is saved.
            if (editActivity.poi != null && editActivity.poi.picture != null) {
                editActivity.getDataManager().saveJournalEntryWithImage(editActivity.entry, editActivity.getSettings().loadBitmap(editActivity.poi.picture, editActivity.getApplicationContext()), editActivity, MtripDao.getInstance(editActivity.getApplicationContext()));
            } else {
                editActivity.getDataManager().saveJournalEntry(editActivity.entry, editActivity, MtripDao.getInstance(editActivity.getApplicationContext()));
            }
            
            // Set only after the write call returns, so if the write throws, a later click tries
            // again.
            saved = true;
        }

        // No action is set, which tells this plain save apart from the send_by_fbk result of
        // handleNoteAction.
        Intent data = new Intent();
        // The caller receives the entry time, the new-entry flag and the remote id, so it can
        // refresh or scroll to the entry.
        data.putExtra("date", editActivity.entry.getTimeMillis());
        data.putExtra("IS_NEW_ENTRY", editActivity.isNewEntry);
        data.putExtra("KY_ID_JOURNAL", editActivity.entry.remoteId);
        if (editActivity.poi != null) {
            Poi selectedPoi = editActivity.poi;
        }
        
        // setResult must come before finish for the caller to receive the data.
        editActivity.setResult(Activity.RESULT_OK, data);
        editActivity.finish();
    }
}
