/*
 * Click listener that asks the given GuideVoyageActivity to handle its contextual menu, whatever
 * view was clicked.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageClickListener implements View.OnClickListener
{

    private final GuideVoyageActivity activity;

    public GuideVoyageClickListener(final GuideVoyageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        this.activity.handleContextualMenu();
    }

}
