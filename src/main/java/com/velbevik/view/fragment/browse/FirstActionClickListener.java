package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to the owner's first-action handler (onDoneClicked), keeping the listener free of any
 * other state.
 */
final class FirstActionClickListener implements View.OnClickListener {
    private final CheckInBrowseFragment owner;

    public FirstActionClickListener(CheckInBrowseFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.onDoneClicked();
    }
}
