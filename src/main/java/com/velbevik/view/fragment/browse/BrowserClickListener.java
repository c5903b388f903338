package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to BaseBrowserListFragment.navigateBack for the fragment given at construction
 * time.
 */
final class BrowserClickListener implements View.OnClickListener {
    private final BaseBrowserListFragment fragment;

    public BrowserClickListener(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        BaseBrowserListFragment.navigateBack(fragment);
    }
}
