/*
 * Routes each touch on its view into BaseBrowserListFragment.onSearchTouched for the fragment
 * given at construction, returning that method's result as the consumed flag.
 */
package com.velbevik.view.fragment.browse;

import android.view.MotionEvent;
import android.view.View;

final class BrowserTouchListener implements View.OnTouchListener {
    private final BaseBrowserListFragment fragment;

    public BrowserTouchListener(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return BaseBrowserListFragment.onSearchTouched(fragment, event);
    }
}
