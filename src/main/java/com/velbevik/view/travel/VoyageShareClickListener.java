/*
 * Click listener that toggles, through the given GuideVoyageActivity, whether the ship is
 * remembered, whatever view was clicked.
 */
package com.velbevik.view.travel;

import android.view.View;

final class VoyageShareClickListener implements View.OnClickListener
{

    private final GuideVoyageActivity activity;

    public VoyageShareClickListener(final GuideVoyageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        this.activity.toggleRememberShip();
    }

}
