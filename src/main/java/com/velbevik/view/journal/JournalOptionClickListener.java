/*
 * Click listener given its journal activity once at construction; onClick disregards the view
 * argument, so the same call follows from every attached view.
 */
package com.velbevik.view.journal;

import android.view.View;

/**
 * Forwards clicks to GuideTripJournalActivity.onTakePictureClicked on the bound activity.
 */
final class JournalOptionClickListener implements View.OnClickListener {
    private final GuideTripJournalActivity activity;

    public JournalOptionClickListener(GuideTripJournalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        activity.onTakePictureClicked();
    }
}
