/*
 * Redraws a TouchInterceptor on each frame of a ValueAnimator by calling its invalidate from every
 * update callback.
 */
package com.velbevik.view.component;

import android.animation.ValueAnimator;

final class AnimationInvalidator implements ValueAnimator.AnimatorUpdateListener {
    private final TouchInterceptor listener;

    public AnimationInvalidator(TouchInterceptor touchInterceptor) {
        this.listener = touchInterceptor;
    }

    public final void onAnimationUpdate(ValueAnimator animator) {
        this.listener.invalidate();
    }
}
