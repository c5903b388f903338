/*
 * Draws three dots across the padded width and animates a phase from 0 to 3 that makes each dot
 * swell as the phase passes it. start and stop set the stopped flag and the visibility. The
 * attach, detach and visibility callbacks then start or cancel the animator, so it runs only while
 * the view is attached and visible, and never after stop until the next start. Every animator tick
 * stores the phase and invalidates, and onDraw turns the phase into a radius for each dot.
 */
package com.velbevik.view.component.waiting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate progress of three dots that grow and shrink in turn. It animates while shown;
 * stop ends the animation and hides the view.
 */
public class DotProgressView extends View {

    private static final int DOT_COUNT = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;
    /**
     * Set by stop and cleared by start, so a later reattach or visibility change does not restart
     * dots the caller has stopped.
     */
    private boolean stopped;

    public DotProgressView(Context context) {
        super(context);
        init();
    }

    public DotProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DotProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(Color.GRAY);
    }

    public void setDotColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Starts (or restarts) the animation and shows the view.
     */
    public void start() {
        stopped = false;
        setVisibility(VISIBLE);
        // setVisibility may already have started the animator through onVisibilityChanged; the
        // null guard in startAnimation keeps this call from adding a second one.
        startAnimation();
    }

    /**
     * Ends the animation and hides the view.
     */
    public void stop() {
        stopped = true;
        stopAnimation();
        setVisibility(GONE);
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!stopped && getVisibility() == VISIBLE) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && !stopped && isAttachedToWindow()) {
            startAnimation();
        } else if (visibility != VISIBLE) {
            stopAnimation();
        }
    }

    private void startAnimation() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, DOT_COUNT);
        // The phase covers all three dots every 900 ms, which is 300 ms per dot.
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float cell = width / DOT_COUNT;
        // The radius fits both a cell and the height, so dots never overlap each other or spill
        // past the height.
        float maxRadius = Math.min(cell, height) / 2f;
        float cy = getPaddingTop() + height / 2f;
        for (int i = 0; i < DOT_COUNT; i++) {
            // Each dot peaks when the phase passes its index.
            float distance = Math.abs(phase - i - 0.5f);
            // Wraps the distance around the three cells so the swell runs smoothly from the last
            // dot back to the first: at phase 2.9, dot 0 gets distance 0.6, not 2.4.
            distance = Math.min(distance, DOT_COUNT - distance);
            // Example at phase 0.5: dot 0 has distance 0 and full size, while dots 1 and 2 have
            // distance 1, giving 0.33, which is raised to the 0.4 floor.
            float scale = Math.max(0.4f, 1f - distance / 1.5f);
            float cx = getPaddingLeft() + cell * i + cell / 2f;
            canvas.drawCircle(cx, cy, maxRadius * scale, paint);
        }
    }
}
