/*
 * Click listener for the add-journal button of the main journal screen. It reads the screen's
 * package-private fragment field directly, so startBackgroundServices must have bound that field
 * before any click.
 */
package com.velbevik.view.journal;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.tools.AppSettings;

final class MainAddJournalClickListener implements View.OnClickListener {
    private final GuideTripJournalMainActivity activity;

    public MainAddJournalClickListener(GuideTripJournalMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        activity.journalMainFragment.clearSelection();
        AppSettings.getInstance(activity.getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
        // The capture menu (list 1044) that this screen answers in onItemSelected.
        AppNavigator.showJournalDialog(activity);
    }
}
