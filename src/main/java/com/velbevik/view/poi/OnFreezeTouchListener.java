/*
 * One shared, stateless instance, INSTANCE; the private constructor prevents others.
 */
package com.velbevik.view.poi;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes every touch, so touches on the view it is set on (the POI banner) never reach what
 * lies behind it.
 */
final class OnFreezeTouchListener implements View.OnTouchListener {

    static final OnFreezeTouchListener INSTANCE = new OnFreezeTouchListener();

    private OnFreezeTouchListener() {
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // True also skips the view's own onTouchEvent, so its clicks never fire.
        return true;
    }
}
