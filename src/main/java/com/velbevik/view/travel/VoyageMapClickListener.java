/*
 * Click listener that asks the given GuideVoyageActivity to show the remembered ship, whatever
 * view was clicked.
 */
package com.velbevik.view.travel;

import android.view.View;

final class VoyageMapClickListener implements View.OnClickListener
{

    private final GuideVoyageActivity activity;

    public VoyageMapClickListener(final GuideVoyageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        this.activity.showRememberedShip();
    }

}
