/*
 * Drives SearchFragment's pager and stored search mode from touches on its places toggle.
 */
package com.velbevik.view.fragment.search;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch on the places toggle: remembers the choice in KY_IS_POI_SEARCH and shows page 0.
 */
final class PoiToggleListener implements View.OnTouchListener {

	private final SearchFragment fragment;

	public PoiToggleListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Every touch event repeats the write and page change; returning true on all paths
		// consumes the event, so the toggle's own touch handling never runs.
		if (fragment.isActivityUnavailable() || fragment.viewPager == null) {
			return true;
		}
		fragment.activityHelper.setBoolean("KY_IS_POI_SEARCH", true);
		fragment.viewPager.setCurrentItem(0);
		return true;
	}
}
