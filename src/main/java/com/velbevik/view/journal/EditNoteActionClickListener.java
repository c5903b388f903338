/*
 * Click listener that hands each click to the static handleNoteAction of the edit-note activity it
 * was built with, ignoring which view was clicked.
 */
package com.velbevik.view.journal;

import android.view.View;

final class EditNoteActionClickListener implements View.OnClickListener {
    private final GuideTripJournalEditNoteActivity activity;

    public EditNoteActionClickListener(GuideTripJournalEditNoteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        GuideTripJournalEditNoteActivity.handleNoteAction(activity);
    }
}
