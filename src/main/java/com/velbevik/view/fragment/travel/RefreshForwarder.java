/*
 * Turns a swipe on a TripListFragment's refresh layout into a refresh request: it hides the empty
 * view, keeps the spinner on, then notifies a RefreshHost.
 */
package com.velbevik.view.fragment.travel;

import android.support.v4.widget.SwipeRefreshLayout;

final class RefreshForwarder implements SwipeRefreshLayout.OnRefreshListener {
			private final TripListFragment fragment;
			public RefreshForwarder(final TripListFragment fragment) { this.fragment = fragment; }
			@Override
			public final void onRefresh() {
				this.fragment.recyclerView.hideEmptyView();
				this.fragment.refreshLayout.setRefreshing(true);
				// The parent fragment is asked first and the activity only if the parent is not a
				// RefreshHost; with neither, the spinner stays on and no host is told.
				if (this.fragment.getParentFragment() instanceof TripListFragment.RefreshHost) {
					((TripListFragment.RefreshHost) this.fragment.getParentFragment()).onRefreshRequested();
				} else if (this.fragment.getActivity() instanceof TripListFragment.RefreshHost) {
					((TripListFragment.RefreshHost) this.fragment.getActivity()).onRefreshRequested();
				}
			}
		}
