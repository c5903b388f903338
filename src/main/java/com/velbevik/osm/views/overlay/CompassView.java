/*
 * Each setter stores its value and calls invalidate, so onDraw always paints the current colour
 * and angle. The arrow path is rebuilt from the current size and padding on every draw, then drawn
 * rotated about the centre of the padded area.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small compass needle: an arrow turned by the angle given to setNorthOrientation (degrees,
 * clockwise from the top of the view), e.g. the bearing to a place minus the device's heading.
 */
public class CompassView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path arrow = new Path();

    private float orientation;

    public CompassView(final Context context) {
        this(context, null);
    }

    public CompassView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
    }

    public void setTextColor(final int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getTextColor() {
        return paint.getColor();
    }

    public void setNorthOrientation(final float degrees) {
        this.orientation = degrees;
        invalidate();
    }

    public float getNorthOrientation() {
        return orientation;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth() - getPaddingLeft() - getPaddingRight();
        final float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or when padding takes up the whole view, there is nothing to draw.
        if (w <= 0 || h <= 0) {
            return;
        }
        final float cx = getPaddingLeft() + w / 2f;
        final float cy = getPaddingTop() + h / 2f;
        // Half the shorter side, so the arrow fits a square: an inner area of 100x60 gives r = 30.
        final float r = Math.min(w, h) / 2f;
        arrow.reset();
        // Unrotated, the tip is r above the centre, the rear corners r below and 0.6r to each
        // side, and the notch 0.5r below, so at angle 0 the arrow points up.
        arrow.moveTo(cx, cy - r);
        arrow.lineTo(cx + r * 0.6f, cy + r);
        arrow.lineTo(cx, cy + r * 0.5f);
        arrow.lineTo(cx - r * 0.6f, cy + r);
        arrow.close();
        canvas.save();
        canvas.rotate(orientation, cx, cy);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
