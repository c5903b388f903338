/*
 * Each instance is bound to one PostCardFragment, passed to the static onFacebookShareClick on
 * every click, whichever view fired it.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Shares the card through Messenger after the storage permission. Forwards clicks to PostCardFragment.onFacebookShareClick.
 */
final class FacebookShareClickListener implements View.OnClickListener {
    private final PostCardFragment fragment;

    public FacebookShareClickListener(PostCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        PostCardFragment.onFacebookShareClick(fragment);
    }
}
