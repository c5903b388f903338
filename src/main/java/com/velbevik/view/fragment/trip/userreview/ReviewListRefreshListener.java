/*
 * Turns the pull gesture into an optional review sync plus a restart of the fragment's loader 0,
 * so the list reloads even when offline.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppUtils;

/**
 * Swipe-to-refresh of the review list: syncs the reviews when online and reloads the list.
 */
final class ReviewListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final UserReviewListFragment fragment;

    ReviewListRefreshListener(final UserReviewListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        // Checked before anything else, because the next step dereferences getActivity().
        if (fragment.isActivityUnavailable()) {
            return;
        }
        final Context appContext = fragment.getActivity().getApplicationContext();
        // Online, the review sync reports back by broadcast and the list reloads then; the loader
        // is restarted in any case and stops the spinner when it finishes.
        if (AppUtils.isOnline(appContext)) {
            SyncLauncher.syncMetro(appContext);
        }
        // Loader id 0 with the fragment as its callbacks; restartLoader starts a fresh load of
        // that id whether or not a sync was launched.
        fragment.getLoaderManager().restartLoader(0, null, fragment);
    }
}
