/*
 * Swipe-to-refresh handler that calls the activity's onSuggestedRefresh whenever the user pulls
 * down on the attached layout.
 */
package com.velbevik.view;

import android.support.v4.widget.SwipeRefreshLayout;

final class SuggestedRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SuggestedItineraryActivity activity;

    public SuggestedRefreshListener(final SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        this.activity.onSuggestedRefresh();
    }
}
