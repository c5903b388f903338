/*
 * Drives SearchFragment's pager and stored search mode from touches on its streets toggle, the
 * counterpart of the places toggle.
 */
package com.velbevik.view.fragment.search;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch on the streets toggle: remembers the choice in KY_IS_POI_SEARCH and shows page 1.
 */
final class StreetToggleListener implements View.OnTouchListener {

	private final SearchFragment fragment;

	public StreetToggleListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Nothing is done while the activity is gone or the pager is not yet built, but true is
		// still returned; every event of a gesture repeats the write and page change.
		if (fragment.isActivityUnavailable() || fragment.viewPager == null) {
			return true;
		}
		fragment.activityHelper.setBoolean("KY_IS_POI_SEARCH", false);
		fragment.viewPager.setCurrentItem(1);
		return true;
	}
}
