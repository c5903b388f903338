/*
 * Click handler that forwards every click on its view to the activity's onSuggestedClick, ignoring
 * the view argument.
 */
package com.velbevik.view;

import android.view.View;

final class SuggestedClickListener implements View.OnClickListener {
    private final SuggestedItineraryActivity activity;

    public SuggestedClickListener(final SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        this.activity.onSuggestedClick();
    }
}
