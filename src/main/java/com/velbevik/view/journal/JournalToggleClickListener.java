package com.velbevik.view.journal;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Forwards clicks to onMapToggleClicked with the activity and the toggle given at construction, not
 * the clicked view.
 */
final class JournalToggleClickListener implements View.OnClickListener {
    private final GuideTripJournalActivity activity;
    private final ToggleButton toggleButton;

    public JournalToggleClickListener(GuideTripJournalActivity activity, ToggleButton toggleButton) {
        this.activity = activity;
        this.toggleButton = toggleButton;
    }

    @Override
    public final void onClick(final View v) {
        activity.onMapToggleClicked(toggleButton);
    }
}
