package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to the owner's static third-action handler, keeping the listener free of any
 * other state.
 */
final class ThirdActionClickListener implements View.OnClickListener {
    private final CheckInBrowseFragment owner;

    public ThirdActionClickListener(CheckInBrowseFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        CheckInBrowseFragment.onThirdAction(owner);
    }
}
