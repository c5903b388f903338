/*
 * Swipe-to-refresh callback that hands the pull to the static LoadTripActivity.reloadTrips. It
 * does not call refreshTrips, the entry the button uses.
 */
package com.velbevik.view.trip;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Swipe-to-refresh of the user's itinerary list: reloads it (the swipe shows its own spinner).
 */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final LoadTripActivity activity;

    RefreshListener(final LoadTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        LoadTripActivity.reloadTrips(activity);
    }
}
