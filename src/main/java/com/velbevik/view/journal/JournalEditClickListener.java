/*
 * Click listener tied at construction to a single journal activity; onClick never reads its view
 * argument, so the click source does not change the call.
 */
package com.velbevik.view.journal;

import android.view.View;

/**
 * Forwards clicks to GuideTripJournalActivity.onAddEntryClicked on the bound activity.
 */
final class JournalEditClickListener implements View.OnClickListener {
    private final GuideTripJournalActivity activity;

    public JournalEditClickListener(GuideTripJournalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        activity.onAddEntryClicked();
    }
}
