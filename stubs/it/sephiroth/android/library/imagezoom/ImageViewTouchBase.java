/*
 * Stand-in for the imagezoom library's base zoomable view
 * (it.sephiroth.android.library.imagezoom.ImageViewTouchBase, obfuscated members): a small working
 * ImageView that shows its drawable through a base matrix (fitted to the view by the display type)
 * and a user matrix (zoom and pan), keeping the image centred when it is smaller than the view
 * and its edges on the view's edges when larger. No gestures here; see ImageViewTouch.
 * Members as the app calls them: a() = init (from the constructors); a(Drawable, Matrix, min, max)
 * = set the drawable (min/max zoom, -1 for the defaults); a(float) = called after each zoom;
 * b(float) = zoom to, around the centre; a(scale, x, y) = zoom to around a point; a(scale, x, y, ms)
 * = the same, animated; b(dx, dy) = pan; c(dx, dy) = animated pan; a(bitmapRect, scrollRect) =
 * limit a pan (scrollRect.left/top) so the image stays over the view; field t = the user has
 * zoomed or panned; field x = the last pan, as limited; getBitmapRect, getScale, getMinScale,
 * getMaxScale, setDisplayType.
 */
package it.sephiroth.android.library.imagezoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** The image is scaled up or down to fit the view. */
        FIT_TO_SCREEN,
        /** The image is scaled down to fit the view only when larger; a smaller one stays at 1:1. */
        FIT_IF_BIGGER
    }

    protected boolean t;
    protected RectF x = new RectF();

    private Matrix baseMatrix = new Matrix();
    private Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private DisplayType displayType = DisplayType.FIT_IF_BIGGER;
    private float minScale = -1f;
    private float maxScale = -1f;
    private float requestedMin = -1f;
    private float requestedMax = -1f;
    private Matrix pendingMatrix;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        a();
        if (getDrawable() != null) {
            a(getDrawable(), null, -1f, -1f);
        }
    }

    protected void a() {
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        if (type != null && type != displayType) {
            displayType = type;
            t = false;
            minScale = -1f;
            maxScale = -1f;
            requestLayout();
            refit();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (suppMatrix == null) {
            // called by ImageView's own constructor, before this class is set up
            super.setImageDrawable(drawable);
            return;
        }
        a(drawable, null, -1f, -1f);
    }

    protected void a(Drawable drawable, Matrix initialMatrix, float initialMinScale, float initialMaxScale) {
        super.setImageDrawable(drawable);
        requestedMin = initialMinScale;
        requestedMax = initialMaxScale;
        minScale = -1f;
        maxScale = -1f;
        pendingMatrix = initialMatrix != null ? new Matrix(initialMatrix) : null;
        t = false;
        refit();
    }

    /** Called after each zoom with the scale asked for. */
    protected void a(float scale) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            refit();
        }
    }

    private void refit() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        baseMatrix.reset();
        suppMatrix.reset();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            setImageMatrix(baseMatrix);
            return;
        }
        float w = drawable.getIntrinsicWidth();
        float h = drawable.getIntrinsicHeight();
        float fit = Math.min(viewWidth / w, viewHeight / h);
        float scale = displayType == DisplayType.FIT_TO_SCREEN ? fit : Math.min(1f, fit);
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
        minScale = requestedMin > 0 ? requestedMin : 1f;
        maxScale = requestedMax > 0 ? requestedMax : Math.max(3f, 2f / scale);
        if (pendingMatrix != null) {
            suppMatrix.set(pendingMatrix);
            pendingMatrix = null;
        }
        show();
    }

    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getMinScale() {
        return minScale > 0 ? minScale : 1f;
    }

    public float getMaxScale() {
        return maxScale > 0 ? maxScale : 3f;
    }

    /** The drawable's bounds as shown on the view, or null without a drawable. */
    public RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        displayMatrix.mapRect(rect);
        return rect;
    }

    public void b(float scale) {
        a(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void a(float scale, float centerX, float centerY) {
        if (scale <= 0) {
            return;
        }
        float target = Math.min(scale, getMaxScale());
        float delta = target / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        center();
        show();
        a(target);
    }

    public void a(final float scale, final float centerX, final float centerY, float durationMs) {
        final float from = getScale();
        final float target = Math.min(scale, getMaxScale());
        ValueAnimator animator = ValueAnimator.ofFloat(from, target);
        animator.setDuration((long) Math.max(0f, durationMs));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                a((Float) animation.getAnimatedValue(), centerX, centerY);
            }
        });
        animator.start();
    }

    public void b(float dx, float dy) {
        RectF bitmapRect = getBitmapRect();
        if (bitmapRect == null) {
            return;
        }
        x.set(dx, dy, 0, 0);
        a(bitmapRect, x);
        suppMatrix.postTranslate(x.left, x.top);
        center();
        show();
    }

    public void c(float dx, float dy) {
        final float[] done = new float[2];
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300);
        final float totalX = dx;
        final float totalY = dy;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                float stepX = totalX * f - done[0];
                float stepY = totalY * f - done[1];
                done[0] += stepX;
                done[1] += stepY;
                b(stepX, stepY);
            }
        });
        animator.start();
    }

    /**
     * Limits the pan held in scrollRect.left (x) and scrollRect.top (y) so that the image shown at
     * bitmapRect does not leave a gap at a view edge it covers.
     */
    public void a(RectF bitmapRect, RectF scrollRect) {
        if (bitmapRect == null || scrollRect == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (bitmapRect.width() <= width) {
            scrollRect.left = 0;
        } else if (bitmapRect.left + scrollRect.left > 0) {
            scrollRect.left = Math.max(0, -bitmapRect.left);
        } else if (bitmapRect.right + scrollRect.left < width) {
            scrollRect.left = Math.min(0, width - bitmapRect.right);
        }
        if (bitmapRect.height() <= height) {
            scrollRect.top = 0;
        } else if (bitmapRect.top + scrollRect.top > 0) {
            scrollRect.top = Math.max(0, -bitmapRect.top);
        } else if (bitmapRect.bottom + scrollRect.top < height) {
            scrollRect.top = Math.min(0, height - bitmapRect.bottom);
        }
    }

    /** Centres an image smaller than the view and pulls a larger one back onto the view's edges. */
    private void center() {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float dx = 0, dy = 0;
        if (rect.width() <= width) {
            dx = (width - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < width) {
            dx = width - rect.right;
        }
        if (rect.height() <= height) {
            dy = (height - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < height) {
            dy = height - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    private void show() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }
}
