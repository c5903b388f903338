/*
 * Click listener bound once to a journal activity at construction; the view passed to onClick is
 * ignored, so one instance can serve any button.
 */
package com.velbevik.view.journal;

import android.view.View;

/**
 * Forwards clicks to GuideTripJournalActivity.onPublishTripClicked on the bound activity.
 */
final class JournalActionClickListener implements View.OnClickListener {
    private final GuideTripJournalActivity activity;

    public JournalActionClickListener(GuideTripJournalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        activity.onPublishTripClicked();
    }
}
