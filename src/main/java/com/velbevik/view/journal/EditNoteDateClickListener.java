/*
 * Opens the date range picker from the editor, reading the entry's date at click time so the
 * picker starts on any day already chosen.
 */
package com.velbevik.view.journal;

import android.view.View;

import com.velbevik.AppNavigator;

import java.util.Date;

/**
 * Click handler that opens the date range picker on the entry's current date.
 */
final class EditNoteDateClickListener implements View.OnClickListener {
    
    final GuideTripJournalEditNoteActivity editActivity;

    EditNoteDateClickListener(GuideTripJournalEditNoteActivity activity) {
        editActivity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The activity sets entry before it attaches this handler, so entry is not null here.
        Date date = editActivity.entry.getDate();
        // An entry with no date is passed as -1, leaving the picker to choose its own starting
        // day.
        AppNavigator.showDateRange(editActivity.getSupportFragmentManager(), false, date != null ? date.getTime() : -1L, false);
    }
}
