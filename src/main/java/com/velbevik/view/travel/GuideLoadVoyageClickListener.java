package com.velbevik.view.travel;

import android.view.View;

/**
 * Opens the settings from the travel home when the view is clicked.
 */
final class GuideLoadVoyageClickListener implements View.OnClickListener
{

    private final GuideLoadVoyageActivity activity;

    public GuideLoadVoyageClickListener(final GuideLoadVoyageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        GuideLoadVoyageActivity.openSettings(this.activity);
    }

}
