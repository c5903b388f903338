package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to the owner's second-action handler (showSubjectOptions), keeping the listener free of any
 * other state.
 */
final class SecondActionClickListener implements View.OnClickListener {
    private final CheckInBrowseFragment owner;

    public SecondActionClickListener(CheckInBrowseFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.showSubjectOptions();
    }
}
