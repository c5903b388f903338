/*
 * Adds pinch zoom, double-tap zoom steps, one-finger panning and flinging on top of the matrix
 * handling inherited from ImageViewTouchBase. init builds a ScaleGestureDetector and a
 * GestureDetector from the overridable listener factories. onTouchEvent passes each event to the
 * scale detector first, and to the gesture detector only while no pinch is running. When the
 * finger lifts, it snaps the image back to the minimum scale. Double-tap targets come from
 * nextZoomStep, which reads zoomStep (set whenever a drawable is assigned) and the shared
 * zoomDirection state that a pinch resets to zoom-in.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class PinchPdfImageView extends ImageViewTouchBase {

	/**
	 * These flags are read by the double-tap, pinch and pan/fling handlers respectively; turning
	 * one off disables only that gesture.
	 */
	protected boolean        doubleTapZoomEnabled                = true;
	protected boolean        scaleEnabled                        = true;
	protected boolean        scrollEnabled                       = true;

	protected ScaleGestureDetector scaleDetector;
	protected GestureDetector  gestureDetector;

	protected int              touchSlop;

	/**
	 * This is the amount one double tap adds to the scale, set to a third of the max scale, e.g.
	 * max 3 gives a step of 1.
	 */
	protected float            zoomStep;
	/**
	 * A value of 1 means the next double tap zooms in; -1 means it resets to scale 1.
	 */
	protected int              zoomDirection;

	protected GestureDetector.OnGestureListener            gestureListener;
	protected ScaleGestureDetector.OnScaleGestureListener  scaleListener;

	public PinchPdfImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void init(Context context, AttributeSet attrs, int defStyle) {
		// The superclass init runs first so the base matrix state exists before the detectors are
		// created.
		super.init(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureListener = getGestureListener();
		scaleListener = getScaleListener();
		scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
		// SimpleOnGestureListener also implements OnDoubleTapListener, so this detector routes
		// double taps to the same listener object.
		gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
		zoomDirection = 1;
	}

	protected GestureDetector.OnGestureListener getGestureListener() {
		return new GestureListener();
	}

	protected ScaleGestureDetector.OnScaleGestureListener getScaleListener() {
		return new ScaleListener();
	}

	@Override
	protected final void _setImageDrawable(Drawable drawable, Matrix matrix, final float initialMinScale, final float initialMaxScale) {
		super._setImageDrawable(drawable, matrix, initialMinScale, initialMaxScale);
		// This is recomputed for every new drawable because getMaxScale can differ per image.
		zoomStep = getMaxScale() / 3;
	}

	@Override
	protected final void onZoom(float scale) {
		// Any zoom that lands below the minimum snaps back to the minimum.
		if (scale < getMinScale()) {
			zoomTo(getMinScale());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event so it can track pointers; the gesture detector is
		// skipped mid-pinch so a pinch is not also read as a scroll or fling.
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			// A pinch may leave the scale up to 0.1 below the minimum (see ScaleListener), so the
			// lift restores it.
			if (getScale() < getMinScale()) {
				zoomTo(getMinScale());
			}
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	
    /**
     * Example with zoomStep 1 and max 3: from 1, 1+2<=3 gives 2; from 2, 2+2>3 flips the direction
     * and gives 3; the next tap flips back and gives a literal 1, which onDoubleTap then clamps
     * into [min,max].
     */
    protected final float nextZoomStep(float currentMatrixScale, float maxMatrixScale) {
        if (zoomDirection == 1) {
            if (currentMatrixScale + zoomStep * 2 <= maxMatrixScale) {
                return currentMatrixScale + zoomStep;
            } else {
                zoomDirection = -1;
                return maxMatrixScale;
            }
        } else {
            zoomDirection = 1;
            return 1;
        }
    }

	public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return onScrollPan(e1, e2, distanceX, distanceY);
		}

		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return onFlingPan(e1, e2, velocityX, velocityY);
		}

		@Override
		public final boolean onDoubleTap(MotionEvent e) {
			if (doubleTapZoomEnabled) {
				mUserScaled = true;
				final float scale = getScale();
				float targetScale = nextZoomStep(scale, getMaxScale());
				targetScale = Math.min(getMaxScale(), Math.max(targetScale, getMinScale()));
				// The zoom is animated over 200 ms around the tapped point.
				zoomTo(targetScale, e.getX(), e.getY(), 200.0F);
				invalidate();
			}

			return super.onDoubleTap(e);
		}

		@Override
		public final void onLongPress(MotionEvent e) {
			if (isLongClickable()) {
				// A long press is ignored while a pinch is in progress so the pinch does not
				// trigger a long click.
				if (!scaleDetector.isInProgress()) {
					setPressed(true);
					performLongClick();
				}
			}
		}
	}

	public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * The first onScale call made while scaling is enabled only sets this flag; later calls
		 * with a nonzero span change apply the zoom.
		 */
		protected boolean scaleStarted = false;
		
		@Override
		public final boolean onScale(ScaleGestureDetector detector) {
			float diff = detector.getCurrentSpan() - detector.getPreviousSpan();
			float targetScale = getScale() * detector.getScaleFactor();
			if (scaleEnabled) {
				if (scaleStarted && diff != 0) {
					mUserScaled = true;
					// The lower bound is 0.1 under the minimum, e.g. min 1 allows 0.9 during the
					// pinch, and ACTION_UP then snaps it back.
					targetScale = Math.min(getMaxScale(), Math.max(targetScale, getMinScale() - 0.1f));
					zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
					// After a pinch, the next double tap always zooms in.
					zoomDirection = 1;
					invalidate();
					return true;
				}
				if (!scaleStarted) {
					scaleStarted = true;
				}
			}
			return true;
		}
		
	}

	/**
	 * Panning is refused when disabled, when an event is missing, for multi-touch, during a pinch,
	 * or at exactly scale 1.
	 */
	public final boolean onScrollPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!scrollEnabled)
			return false;

		if (e1 == null || e2 == null)
			return false;

		if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
			return false;

		if (scaleDetector.isInProgress())
			return false;

		if (getScale() == 1f) {
			return false;
		}

		mUserScaled = true;
		// GestureDetector reports distance as previous minus current position, so the values are
		// negated to make the image follow the finger.
		scrollBy(-distanceX, -distanceY);
		invalidate();
		return true;
	}

	/**
	 * The fling guards match onScrollPan, so the same cases are refused here.
	 */
	public final boolean onFlingPan( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!scrollEnabled)
			return false;

		if (e1 == null || e2 == null)
			return false;

		if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
			return false;

		if (scaleDetector.isInProgress())
			return false;

		if (getScale() == 1f) {
			return false;
		}

		float diffX = e2.getX() - e1.getX();
		float diffY = e2.getY() - e1.getY();

		// A fling counts only above 800 px/s on either axis; the image then moves half the total
		// drag over 300 ms, e.g. a 400 px drag right moves it 200 px.
		if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
			mUserScaled = true;
			scrollBy(diffX / 2, diffY / 2, 300);
			invalidate();
			return true;
		}

		return false;
	}
	
	/**
	 * This compares the bitmap rect, after updateRect, against the view's global visible rect. For
	 * a negative direction with the bitmap's right edge at or past the view's, the result is true
	 * when they differ by more than 1 px; otherwise the bitmap's left edge is compared with
	 * mScrollRect.left. A null bitmap rect gives false.
	 */
	public final boolean isAtEdge(int direction){
		boolean res=false;
		RectF bitmapRect = getBitmapRect();
		updateRect(bitmapRect,mScrollRect);
		Rect drawRect = new Rect();
		getGlobalVisibleRect(drawRect);
		//check image bound == view bound
		if (bitmapRect!=null){
			if (bitmapRect.right>=drawRect.right&&direction<0){
				res=Math.abs(bitmapRect.right-drawRect.right)>1;
			}else{
				res=Math.abs(bitmapRect.left-mScrollRect.left)>1;
			}
		}	
		
		return res;
	}
}
