/*
 * Opens the user message dialog for writing the note at length when the message button is tapped.
 */
package com.velbevik.view.journal;

import android.view.View;

import com.velbevik.view.fragment.dialog.UserMessageDialog;

/**
 * Click handler that opens a user message dialog with empty title and text and the type value 1.
 */
final class EditNoteMessageClickListener implements View.OnClickListener {
    
    final GuideTripJournalEditNoteActivity editActivity;

    EditNoteMessageClickListener(GuideTripJournalEditNoteActivity activity) {
        editActivity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The dialog starts blank rather than with the text already in noteEdit.
        UserMessageDialog.showUserMessage(editActivity.getSupportFragmentManager(), "", "", 1);
    }
}
