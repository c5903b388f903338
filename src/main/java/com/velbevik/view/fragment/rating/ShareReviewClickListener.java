/*
 * Keeps the fragment given at construction and passes it to the static shareReview on each click;
 * the clicked view plays no part.
 */
package com.velbevik.view.fragment.rating;

import android.view.View;

/**
 * The share button: asks the fragment to share the review (request 300).
 */
final class ShareReviewClickListener implements View.OnClickListener {

	private final ReviewListFragment fragment;

	ShareReviewClickListener(ReviewListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		ReviewListFragment.shareReview(fragment);
	}
}
