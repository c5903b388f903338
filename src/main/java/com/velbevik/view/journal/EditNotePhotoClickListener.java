/*
 * Shows the photo source dialog when the picture button is tapped.
 */
package com.velbevik.view.journal;

import android.view.View;

import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

/**
 * Click handler that offers the photo source dialog, passing false for the photo option flag.
 */
final class EditNotePhotoClickListener implements View.OnClickListener {
    
    final GuideTripJournalEditNoteActivity editActivity;

    EditNotePhotoClickListener(GuideTripJournalEditNoteActivity activity) {
        editActivity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The activity implements PhotoSourceDialog.PhotoSourceListener, and its
        // onPhotoSourceSelected turns 0 into the gallery and 1 into the camera.
        PhotoSourceDialog.showWithPhotoOption(editActivity.getSupportFragmentManager(), false);
    }
}
