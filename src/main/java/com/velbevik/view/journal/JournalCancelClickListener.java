/*
 * Click listener holding one journal activity for its whole life; the clicked view plays no part,
 * so the same instance may be set on several views.
 */
package com.velbevik.view.journal;

import android.view.View;

/**
 * Forwards clicks to GuideTripJournalActivity.onSettingsClicked on the bound activity.
 */
final class JournalCancelClickListener implements View.OnClickListener {
    private final GuideTripJournalActivity activity;

    public JournalCancelClickListener(GuideTripJournalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        activity.onSettingsClicked();
    }
}
