/*
 * Closes the rating screen when its back button is tapped, by handing the tap to the fragment's
 * closeFragment.
 */
package com.velbevik.view.fragment.rating;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    private final RateReviewFragment fragment;

    public BackClickListener(RateReviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.fragment.closeFragment();
    }
}
