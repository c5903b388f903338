/*
 * Click listener that passes each click to the static saveNote of its edit-note activity, ignoring
 * which view was clicked.
 */
package com.velbevik.view.journal;

import android.view.View;

final class EditNoteSaveClickListener implements View.OnClickListener {
    private final GuideTripJournalEditNoteActivity activity;

    public EditNoteSaveClickListener(GuideTripJournalEditNoteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        GuideTripJournalEditNoteActivity.saveNote(activity);
    }
}
