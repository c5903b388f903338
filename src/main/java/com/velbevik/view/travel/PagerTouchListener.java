/*
 * A single stateless instance serves every pager. On each event it sets whether the pager's parent
 * may intercept touches, and it returns false so the pager still receives the event.
 */
package com.velbevik.view.travel;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Touch listener of the picture pager inside TravelMenuActivity's scrolling menu: while a finger
 * is down on the pager, the list around it does not take the gesture, so a sideways swipe turns
 * the pages. The touch is not consumed: the pager still handles it.
 */
final class PagerTouchListener implements View.OnTouchListener {
    static final PagerTouchListener INSTANCE = new PagerTouchListener();

    private PagerTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        final ViewParent parent = view.getParent();
        if (parent != null) {
            final int action = event.getActionMasked();
            // Down, move and pointer events keep the parent from intercepting. Up or cancel clears
            // the flag, so the next vertical gesture scrolls the list again.
            parent.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        return false;
    }
}
