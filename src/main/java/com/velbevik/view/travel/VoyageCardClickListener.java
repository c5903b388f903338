/*
 * Click listener that has the given GuideVoyageActivity open the user's trips, whatever view was
 * clicked.
 */
package com.velbevik.view.travel;

import android.view.View;

final class VoyageCardClickListener implements View.OnClickListener
{

    private final GuideVoyageActivity activity;

    public VoyageCardClickListener(final GuideVoyageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        this.activity.openMyTrips();
    }

}
