/*
 * Click listener keeping a fixed journal activity from construction on; the clicked view is not
 * read, so any view it is attached to behaves alike.
 */
package com.velbevik.view.journal;

import android.view.View;

/**
 * Forwards clicks to GuideTripJournalActivity.onShareJournalClicked on the bound activity.
 */
final class JournalMapClickListener implements View.OnClickListener {
    private final GuideTripJournalActivity activity;

    public JournalMapClickListener(GuideTripJournalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        activity.onShareJournalClicked();
    }
}
