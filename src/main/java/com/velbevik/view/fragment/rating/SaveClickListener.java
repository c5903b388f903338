/*
 * Checks the rating form when save is tapped and, if it passes, starts SubmitReviewTask with the
 * fragment's current values. The checks run in the order rating, name, review text; the first one
 * that fails shows a message and stops the save.
 */
package com.velbevik.view.fragment.rating;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

final class SaveClickListener implements View.OnClickListener {
    private final RateReviewFragment fragment;

    public SaveClickListener(RateReviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // A negative position means no star is selected. The bar position, not the stored scale,
        // is passed on, and SubmitReviewTask adds 1 when saving.
        float ratingPosition = this.fragment.ratingBar.getRatingPosition();
        if (ratingPosition < 0.0f) {
            ((BaseMtripActivity) this.fragment.getActivity()).showMissingInfo(R.string.Please_rate_this_place_by_taping_on_the_stars);
            return;
        }
        String name = this.fragment.nameEditText.getText().toString();
        if (name.length() <= 0) {
            // The 1 fills the minimum-length placeholder in the message, which matches the check:
            // a single character passes.
            AppNavigator.showInfoDialogOnly((BaseMtripActivity) this.fragment.getActivity(), this.fragment.getString(R.string.You_must_specify_your_name_or_nickname_of_at_least_decimalValue__characters, Integer.valueOf(1)));
            return;
        }
        String comment = this.fragment.reviewEditText.getText().toString();
        if (comment.length() <= 0) {
            AppNavigator.showInfoDialogOnly((BaseMtripActivity) this.fragment.getActivity(), this.fragment.getString(R.string.The_description_must_have_at_least_decimalValue__characters, Integer.valueOf(1)));
        } else {
            new RateReviewFragment.SubmitReviewTask(this.fragment, this.fragment.poiId, ratingPosition, comment, name).execute(new Void[0]);
        }
    }
}
