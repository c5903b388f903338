/*
 * Click listener that asks the given GuideVoyageActivity to show directions to the ship, whatever
 * view was clicked.
 */
package com.velbevik.view.travel;

import android.view.View;

final class VoyageBookClickListener implements View.OnClickListener
{

    private final GuideVoyageActivity activity;

    public VoyageBookClickListener(final GuideVoyageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        this.activity.showDirectionToShip();
    }

}
