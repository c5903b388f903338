/*
 * Small click listener that holds one skip-line fragment for the static close call.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards any click to SkipLineListFragment.closeScreen, whatever view was clicked.
 */
final class DelegatingClickListener implements View.OnClickListener {
    /**
     * Held for the listener's lifetime, so the fragment stays reachable while the listener is
     * attached.
     */
    private final SkipLineListFragment fragment;

    public DelegatingClickListener(SkipLineListFragment skipLineListFragment) {
        fragment = skipLineListFragment;
    }

    @Override
    public final void onClick(View v) {
        SkipLineListFragment.closeScreen(fragment);
    }
}
