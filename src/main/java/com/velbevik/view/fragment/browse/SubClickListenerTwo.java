package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to the static access$4900 handler (guide information page) of the owner given at construction time.
 */
final class SubClickListenerTwo implements View.OnClickListener {
    private final BaseBrowserListFragment$2 owner;

    public SubClickListenerTwo(BaseBrowserListFragment$2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        BaseBrowserListFragment$2.access$4900(owner);
    }
}
