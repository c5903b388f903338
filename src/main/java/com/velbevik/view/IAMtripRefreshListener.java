/*
 * Swipe-to-refresh handler that calls the activity's reloadGuides with true each time the user
 * pulls to refresh.
 */
package com.velbevik.view;

import android.support.v4.widget.SwipeRefreshLayout;

final class IAMtripRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    
    private final GuideIAMtripActivity activity;
    
    public IAMtripRefreshListener(final GuideIAMtripActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onRefresh() {
        this.activity.reloadGuides(true);
    }
}
