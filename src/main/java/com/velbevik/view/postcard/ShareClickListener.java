/*
 * Holds one PostCardFragment and hands it to the static onShareClick on each click, ignoring which
 * view was tapped.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Shares the card by the system share sheet after the storage permission. Forwards clicks to PostCardFragment.onShareClick.
 */
final class ShareClickListener implements View.OnClickListener {
    private final PostCardFragment fragment;

    public ShareClickListener(PostCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        PostCardFragment.onShareClick(fragment);
    }
}
