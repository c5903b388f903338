/*
 * Square text view that paints a filled circle behind its text. onMeasure makes both sides equal
 * to the larger one, and setup creates the circle's Paint. setBackgroundColor is redirected so any
 * background color becomes the circle's fill while the real background stays transparent. onDraw
 * draws the circle centered before the text is drawn over it.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class SquareColorIconTextView extends SquareIconTextView {

    public SquareColorIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareColorIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareColorIconTextView(Context context) {
        super(context);
    }
    
    private boolean squareMode = true;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (squareMode) {
            // A measure of 80 by 120, for example, becomes 120 by 120.
            int max = Math.max(getMeasuredHeight(), getMeasuredWidth());
            setMeasuredDimension(max, max);
            // Measuring again at the square size makes the text layout follow it, without asking
            // for another layout pass from inside this one.
            super.onMeasure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setSquareModeActive(boolean active) {
        // Overrides the parent's setter so it drives this class's own flag, which onMeasure reads.
        this.squareMode = active;
    }

    private Paint paint;

    @Override
    protected final void setup() {
        super.setup();
        setSquareModeActive(true);
        // Makes sure onDraw runs so the circle gets painted.
        setWillNotDraw(false);
        paint = new Paint();
        if (!isInEditMode()) {
            paint.setColor(AppUtils.getColor(getContext(), R.color.shadow_light_light));
        } else {
            // Through the setBackgroundColor override below, this turns the circle blue in the
            // layout editor.
            setBackgroundColor(Color.BLUE);
        }
        paint.setAntiAlias(true);
        if (isInEditMode()) {
            return;
        }
    }

    /**
     * The color is used for the circle; the view background itself stays transparent.
     */
    @Override
    public void setBackgroundColor(int color) {
        // paint is null until setup has run, so a color set earlier only clears the background.
        if (paint != null) {
            paint.setColor(color);
        }
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth() / 2;
        int h = getMeasuredHeight() / 2;

        // The radius is half the smaller side, so the circle fits inside the view. A 120 by 120
        // view gets a circle centered at 60,60 with radius 60.
        canvas.drawCircle(w, h, Math.min(w, h), paint);

        super.onDraw(canvas);
    }
}
