/*
 * Touch listener on the search field that asks the fragment to open the search UI on each press.
 */
package com.velbevik.view.fragment.browse;

import android.view.MotionEvent;
import android.view.View;

final class SearchTouchListener implements View.OnTouchListener {
    private final CheckInBrowseFragment fragment;

    SearchTouchListener(CheckInBrowseFragment fragmentOuter) {
        fragment = fragmentOuter;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.openSearch();
        }
        // Returns false so the field still receives the touch itself.
        return false;
    }
}
