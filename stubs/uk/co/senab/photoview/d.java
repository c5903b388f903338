/*
 * Stand-in for the PhotoView library's obfuscated attacher (uk.co.senab.photoview.d, a
 * PhotoViewAttacher): a small working helper that makes a plain ImageView zoomable. It switches the
 * view to a MATRIX scale type, fits the drawable in the view, and handles pinch zoom, double-tap
 * zoom, drag and taps. Members as the app calls them: d(ImageView); a(scale, focusX, focusY,
 * animate) = set the zoom; a(c) = photo-tap listener; a(d_2) = view-tap listener; j() = refit after
 * the drawable changed; h() = detach from the view.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

public class d implements View.OnTouchListener, View.OnLayoutChangeListener {

    /** Tap on the photo: x and y are fractions (0..1) of the drawable's width and height. */
    public interface c {
        default void a(View view, float x, float y) {
        }
    }

    /** Tap anywhere on the view. */
    public interface d_2 {
        void a(View view);
    }

    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3f;

    private ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private c photoTapListener;
    private d_2 viewTapListener;

    public d(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = getScale() * detector.getScaleFactor();
                if (target < MIN_SCALE || target > MAX_SCALE) {
                    return true;
                }
                suppMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                applyChecked();
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyChecked();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target = scale < MID_SCALE ? MID_SCALE : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
                a(target, e.getX(), e.getY(), false);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                ImageView view = d.this.imageView;
                if (view == null) {
                    return false;
                }
                RectF rect = getDisplayRect();
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.a(view, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                    return true;
                }
                if (viewTapListener != null) {
                    viewTapListener.a(view);
                    return true;
                }
                return false;
            }
        });
        j();
    }

    public void a(c listener) {
        this.photoTapListener = listener;
    }

    public void a(d_2 listener) {
        this.viewTapListener = listener;
    }

    /** Sets the zoom to scale (clamped to 1..3) around the focus point, in view pixels. */
    public void a(float scale, float focusX, float focusY, boolean animate) {
        float clamped = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        suppMatrix.setScale(clamped, clamped, focusX, focusY);
        applyChecked();
    }

    /** Refits the current drawable to the view and resets the zoom. */
    public void j() {
        ImageView view = imageView;
        if (view == null) {
            return;
        }
        updateBaseMatrix(view);
        suppMatrix.reset();
        applyChecked();
    }

    /** Detaches from the view; the attacher does nothing afterwards. */
    public void h() {
        ImageView view = imageView;
        if (view != null) {
            view.setOnTouchListener(null);
            view.removeOnLayoutChangeListener(this);
        }
        photoTapListener = null;
        viewTapListener = null;
        imageView = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView == null || imageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = v.getParent();
        if (parent != null) {
            // while zoomed in, the parent (for example a pager) must not take the drag away
            parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return handled || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            ImageView view = imageView;
            if (view != null) {
                updateBaseMatrix(view);
                applyChecked();
            }
        }
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix(ImageView view) {
        baseMatrix.reset();
        Drawable drawable = view.getDrawable();
        int viewWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int viewHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }

    private RectF getDisplayRect() {
        ImageView view = imageView;
        Drawable drawable = view == null ? null : view.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the zoomed image over the view (centred when smaller), then shows it. */
    private void applyChecked() {
        ImageView view = imageView;
        if (view == null) {
            return;
        }
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            float dx = 0, dy = 0;
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        view.setImageMatrix(drawMatrix);
    }
}
