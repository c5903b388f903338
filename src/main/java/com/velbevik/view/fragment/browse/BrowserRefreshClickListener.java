package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to BaseBrowserListFragment.openSearchIfClosed for the fragment given at construction
 * time.
 */
final class BrowserRefreshClickListener implements View.OnClickListener {
    private final BaseBrowserListFragment fragment;

    public BrowserRefreshClickListener(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        BaseBrowserListFragment.openSearchIfClosed(fragment);
    }
}
