/*
 * Bound to one PostCardFragment for its lifetime; the static handler receives that fragment, and
 * the clicked view is ignored.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Opens the message editor on the card's current text. Forwards clicks to PostCardFragment.onMessageClick.
 */
final class MessageClickListener implements View.OnClickListener {
    private final PostCardFragment fragment;

    public MessageClickListener(PostCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        PostCardFragment.onMessageClick(fragment);
    }
}
