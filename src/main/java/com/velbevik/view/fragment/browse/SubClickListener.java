package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to the static access$5000 handler (pass tour) of the owner given at construction time.
 */
final class SubClickListener implements View.OnClickListener {
    private final BaseBrowserListFragment$2 owner;

    public SubClickListener(BaseBrowserListFragment$2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        BaseBrowserListFragment$2.access$5000(owner);
    }
}
