/*
 * Clips an image view's drawing to a rounded rectangle. A Path the size of the view is rebuilt
 * whenever the size or radius changes, and onDraw clips the canvas to it before the image is
 * drawn.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Image view whose content is clipped to a rounded rectangle.
 */
public class RoundedCornerImageView extends AppCompatImageView {

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public RoundedCornerImageView(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        // clipPath needs software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // At construction the view has no size yet, so this first path covers no area until
        // onSizeChanged rebuilds it.
        setRounded(10);

    }

    /**
     * Stores the radius and rebuilds the path from the current width and height, which are 0
     * before the first layout.
     */
    public void setRounded(int radius) {
        this.radius = radius;
        path = new Path();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
    }

    private Path path;
    private int radius;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The stored radius is reused here, so a radius given to setRounded survives later
        // resizes.
        if (w != oldw || h != oldh) {
            path = new Path();
            path.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until the view has a measured size, the radius is reset to 10 and the path is rebuilt
        // from the current bounds.
        if (getMeasuredHeight() <= 0 || getMeasuredWidth() <= 0) {
            setRounded(10);
        }
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

}
