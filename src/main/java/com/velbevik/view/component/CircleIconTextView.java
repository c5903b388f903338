/*
 * Draws a filled circle behind the centred icon glyph. The colour passed to setBackgroundColor
 * goes into paint, and the real View background is forced to transparent. onDraw paints the circle
 * first, then TextView draws the text on top.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Icon text view drawn on a filled circle; the colour given to setBackgroundColor fills the
 * circle and the View background stays transparent.
 */
public class CircleIconTextView extends IconTextView {

    /**
     * Left without an initializer because initialize sets it while the superclass constructor
     * runs. An initializer here would run afterwards and overwrite that paint.
     */
    private Paint paint;

    public CircleIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleIconTextView(Context context) {
        super(context);
    }

    @Override
    protected void initialize() {
        super.initialize();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.TRANSPARENT);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Called by the parent constructor before initialize has made the paint.
        if (paint != null) {
            paint.setColor(color);
        }
        super.setBackgroundColor(Color.TRANSPARENT);
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth() / 2;
        int h = getMeasuredHeight() / 2;
        // The radius is half the smaller side. A 48 by 32 view gets a circle of radius 16 centred
        // at (24, 16).
        canvas.drawCircle(w, h, Math.min(w, h), paint);
        super.onDraw(canvas);
    }

}
