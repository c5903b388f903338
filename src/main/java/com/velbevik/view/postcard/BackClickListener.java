/*
 * Keeps the PostCardFragment so its static onBackClick can act on it. The clicked view is not
 * used.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Returns through the activity's back handling. Forwards clicks to PostCardFragment.onBackClick.
 */
final class BackClickListener implements View.OnClickListener {
    private final PostCardFragment fragment;

    public BackClickListener(PostCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        PostCardFragment.onBackClick(fragment);
    }
}
