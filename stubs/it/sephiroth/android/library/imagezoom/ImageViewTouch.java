/*
 * Stand-in for the imagezoom library's touch view (it.sephiroth.android.library.imagezoom.ImageViewTouch):
 * the zoomable ImageViewTouchBase with gestures, a small working replacement: pinch to zoom,
 * double tap to step the zoom up (back to 1 after the maximum), drag to pan, fling to move on.
 * While zoomed in it keeps a parent (such as a pager) from taking the drag.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

public class ImageViewTouch extends ImageViewTouchBase {
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void a() {
        super.a();
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(getMinScale(), Math.min(getMaxScale(), getScale() * detector.getScaleFactor()));
                t = true;
                a(target, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float step = (getMaxScale() - getMinScale()) / 2f;
                float target = scale + step > getMaxScale() + 0.01f ? getMinScale() : Math.min(getMaxScale(), scale + step);
                t = true;
                a(target, e.getX(), e.getY(), 200f);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || getScale() <= getMinScale()) {
                    return false;
                }
                t = true;
                b(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null || scaleDetector.isInProgress() || getScale() <= getMinScale()) {
                    return false;
                }
                t = true;
                c(velocityX / 10f, velocityY / 10f);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(getScale() > getMinScale() || event.getPointerCount() > 1);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
