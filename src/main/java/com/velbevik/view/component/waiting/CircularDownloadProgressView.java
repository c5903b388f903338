/*
 * Draws a round download indicator whose look follows an int state and redraws on every change.
 * The public show and set methods only adjust progress and call setState, which starts the
 * spinning animator for the waiting state, stops it for every other state, and then invalidates.
 * onDraw reads state, progress and the animated spinAngle to draw a light track plus, in the
 * darker paint, an arrow, a quarter arc, a partial ring or a full ring with a tick. The animator
 * belongs to the view and is released on detach.
 */
package com.velbevik.view.component.waiting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Round download button with four looks: idle (a download arrow in a ring), waiting (a turning
 * arc), progress (a ring filled to the percentage) and completed (a full ring with a tick).
 */
public class CircularDownloadProgressView extends View {

    public static final int STATE_IDLE = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_PROGRESS = 2;
    public static final int STATE_COMPLETED = 3;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int state = STATE_IDLE;
    private int progress;
    private float spinAngle;
    /**
     * Non-null only while the waiting state is animating; startSpinner and stopSpinner use null as
     * the running flag.
     */
    private ValueAnimator spinner;

    public CircularDownloadProgressView(Context context) {
        super(context);
        init();
    }

    public CircularDownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularDownloadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sets up the paints and goes back to the idle look.
     */
    public void init() {
        // The stroke is 3 dp, for example 6 px at density 2, and is shared by track and progress
        // so the two rings line up.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.DKGRAY);
        // Ending in showIdle makes every constructor start from progress 0 with no animator, and
        // calling init later resets the view the same way.
        showIdle();
    }

    public int getState() {
        return state;
    }

    public int getProgressValue() {
        return progress;
    }

    /**
     * Shows the ring filled to the percentage, clamped to 0..100.
     */
    public void setProgressValue(int percent) {
        // Example: 150 becomes 100 and -5 becomes 0. The call switches to the progress look even
        // from the completed one.
        progress = Math.max(0, Math.min(100, percent));
        setState(STATE_PROGRESS);
    }

    public void showIdle() {
        progress = 0;
        setState(STATE_IDLE);
    }

    /** Same as showIdle. */
    public void showDefaultState() {
        showIdle();
    }

    public void showPending() {
        setState(STATE_WAITING);
    }

    /** Same as showPending. */
    public void showWaitingState() {
        showPending();
    }

    public void showCompleted() {
        progress = 100;
        setState(STATE_COMPLETED);
    }

    private void setState(int newState) {
        state = newState;
        if (state == STATE_WAITING) {
            startSpinner();
        } else {
            stopSpinner();
        }
        invalidate();
    }

    private void startSpinner() {
        if (spinner != null) {
            // Repeated waiting calls keep the one running animator instead of stacking a new one
            // each time.
            return;
        }
        spinner = ValueAnimator.ofFloat(0f, 360f);
        // Going from 0 to 360 degrees in 1000 ms, linear and repeating, gives one steady turn per
        // second.
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spinAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        spinner.start();
    }

    private void stopSpinner() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the infinite animator so it no longer invalidates a view that has left the
        // window.
        stopSpinner();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float half = trackPaint.getStrokeWidth() / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Subtracting half the stroke keeps the stroked ring inside the padded box: a 48 px box
        // with a 6 px stroke gives radius 21.
        float radius = size / 2f - half;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, trackPaint);
        // The tick and the idle arrow are scaled by inner, 0.45 of the radius, so they fit inside
        // the ring at any size.
        float inner = radius * 0.45f;
        switch (state) {
            case STATE_WAITING:
                // A 90 degree arc whose start follows spinAngle; the -90 offset puts the start at
                // twelve o'clock when the angle is 0.
                canvas.drawArc(arcBounds, spinAngle - 90f, 90f, false, progressPaint);
                break;
            case STATE_PROGRESS:
                // Sweeps clockwise from the top: progress 25 gives 90 degrees, a quarter of the
                // ring.
                canvas.drawArc(arcBounds, -90f, 360f * progress / 100f, false, progressPaint);
                break;
            case STATE_COMPLETED:
                canvas.drawCircle(cx, cy, radius, progressPaint);
                canvas.drawLine(cx - inner, cy, cx - inner / 3f, cy + inner * 0.6f, progressPaint);
                canvas.drawLine(cx - inner / 3f, cy + inner * 0.6f, cx + inner, cy - inner * 0.6f, progressPaint);
                break;
            case STATE_IDLE:
            default:
                canvas.drawLine(cx, cy - inner, cx, cy + inner, progressPaint);
                canvas.drawLine(cx - inner * 0.6f, cy + inner * 0.4f, cx, cy + inner, progressPaint);
                canvas.drawLine(cx + inner * 0.6f, cy + inner * 0.4f, cx, cy + inner, progressPaint);
                break;
        }
    }
}
