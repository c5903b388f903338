/*
 * Keeps the fragment given at construction and passes it to the static showSkipLine on every
 * click, whichever view was clicked.
 */
package com.velbevik.view.fragment.rating;

import android.view.View;

/**
 * The skip-the-line button: opens the skip-line dialog of the POI.
 */
final class SkipLineClickListener implements View.OnClickListener {

	private final ReviewListFragment fragment;

	SkipLineClickListener(ReviewListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		ReviewListFragment.showSkipLine(fragment);
	}
}
