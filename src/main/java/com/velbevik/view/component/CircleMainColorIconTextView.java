/*
 * Draws an anti-aliased filled circle in the main color behind an IconTextView's icon text.
 * initialize() builds the paint and sends the starting color through setBackgroundColor. That
 * override keeps the color for the circle and makes the real View background transparent. onDraw
 * then paints the circle centered in the view before the superclass draws its content on top.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class CircleMainColorIconTextView extends IconTextView {

    private Paint paint;

    public CircleMainColorIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleMainColorIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleMainColorIconTextView(Context context) {
        super(context);
    }

    @Override
    protected final void initialize() {
        super.initialize();

        // The paint has to exist before setBackgroundColor runs below, because that override
        // writes the color into it.
        paint = new Paint();
        paint.setAntiAlias(true);
        // In the layout editor the color resource is not looked up, and red is used instead.
        if(!isInEditMode())
            setBackgroundColor(AppUtils.getColor(getContext(), R.color.mainColor));
        else
            setBackgroundColor(Color.RED);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color goes to the circle's paint rather than to the View background.
        paint.setColor(color);

        // We will be drawing our own background, so we must set the View background to transparent.
        super.setBackgroundColor(Color.TRANSPARENT);
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is the smaller half-dimension, so the circle always fits: a 120x80 view gets
        // center (60, 40) and radius 40.
        int w = getMeasuredWidth() / 2;
        int h = getMeasuredHeight() / 2;
        int radius = Math.min(w, h);

        canvas.drawCircle(w, h, radius, paint);
        // The circle is drawn first, so the superclass draws its icon text over it.
        super.onDraw(canvas);
    }

}
