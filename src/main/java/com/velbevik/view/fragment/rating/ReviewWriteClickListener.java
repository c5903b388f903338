/*
 * Opens ReviewListDialog for the fragment's poiId in the fragment's child manager, with the
 * show-list-on-save flag off.
 */
package com.velbevik.view.fragment.rating;

import android.view.View;

final class ReviewWriteClickListener implements View.OnClickListener {
	private final ReviewListFragment reviewFragment;

	public ReviewWriteClickListener(ReviewListFragment reviewFragment) {
		this.reviewFragment = reviewFragment;
	}

	@Override
	public void onClick(View v) {
		ReviewListDialog.showReviewListDialog(reviewFragment.getChildFragmentManager(), reviewFragment.poiId, false);
	}
}
