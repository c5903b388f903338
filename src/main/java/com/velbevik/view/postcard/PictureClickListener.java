/*
 * Carries the fragment to the static onPictureClick handler on each click; the clicked view plays
 * no part.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Offers the photo sources for the card's picture. Forwards clicks to PostCardFragment.onPictureClick.
 */
final class PictureClickListener implements View.OnClickListener {
    private final PostCardFragment fragment;

    public PictureClickListener(PostCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        PostCardFragment.onPictureClick(fragment);
    }
}
