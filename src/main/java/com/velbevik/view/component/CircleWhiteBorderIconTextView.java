/*
 * Draws a circle outline behind an IconTextView's content, using a stroke paint whose color comes
 * from getBorderColor(). The color passed to setBackgroundColor is not stored; that override only
 * clears the View background so the outline drawn in onDraw is what shows.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class CircleWhiteBorderIconTextView extends IconTextView {

    private Paint paint;

    public CircleWhiteBorderIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircleWhiteBorderIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleWhiteBorderIconTextView(Context context) {
        super(context);
    }

    @Override
    protected final void initialize() {
        super.initialize();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getBorderColor());
        // Stroke style draws only the outline; no stroke width is set, so the Paint default width
        // applies.
        paint.setStyle(Paint.Style.STROKE);


        // The starting color goes through setBackgroundColor, which only makes the View background
        // transparent; the outline keeps the border color set above.
        if(!isInEditMode())
            setBackgroundColor(AppUtils.getColor(getContext(), R.color.guideButtonsRoundBkg));
        else
            setBackgroundColor(Color.RED);
    }

    @Override
    public void setBackgroundColor(int color) {
        // We will be drawing our own border, so we must set the View background to transparent.
        super.setBackgroundColor(Color.TRANSPARENT);
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The geometry matches the filled variant: a 100x60 view gets center (50, 30) and radius
        // 30.
        int w = getMeasuredWidth() / 2;
        int h = getMeasuredHeight() / 2;
        int radius = Math.min(w, h);

        canvas.drawCircle(w, h, radius, paint);
        super.onDraw(canvas);
    }

    /**
     * Hook for the outline color, read once in initialize(); subclasses override it to change the
     * border.
     */
    protected int getBorderColor() {
        return Color.WHITE;
    }

}
