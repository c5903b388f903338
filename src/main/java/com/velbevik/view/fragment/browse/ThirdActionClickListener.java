package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to the owner's third-action handler (onSearchIconClicked), keeping the listener free of any
 * other state.
 */
final class ThirdActionClickListener implements View.OnClickListener {
    private final CheckInBrowseFragment owner;

    public ThirdActionClickListener(CheckInBrowseFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.onSearchIconClicked();
    }
}
