/*
 * Swipe-to-refresh listener that asks the given GuideVoyageActivity to refresh its voyages each
 * time the user pulls the layout down.
 */
package com.velbevik.view.travel;

import android.support.v4.widget.SwipeRefreshLayout;

final class VoyageRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{

    private final GuideVoyageActivity activity;

    public VoyageRefreshListener(final GuideVoyageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        this.activity.refreshVoyages();
    }

}
