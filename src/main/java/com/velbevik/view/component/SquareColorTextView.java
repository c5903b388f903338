/*
 * Square text view, made square by SquareTextView, that paints a filled circle behind its text in
 * the compass_circle_color resource. Any background color set on it becomes the circle's color
 * while the view background stays transparent.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class SquareColorTextView extends SquareTextView {

    public SquareColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareColorTextView(Context context) {
        super(context);
    }

    
    private Paint paint;

    @Override
    protected final void setup() {
        // setup runs from SquareOptionTextView's constructor, before this class's field
        // initializers. paint has no initializer, so the Paint created here is kept.
        super.setup();
        setWillNotDraw(false);
        paint = new Paint();
        if (!isInEditMode()) {
            paint.setColor(AppUtils.getColor(getContext(), R.color.compass_circle_color));
        } else {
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
        // Calls made before setup, while paint is null, only clear the background.
        if (paint != null) {
            paint.setColor(color);
        }
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth() / 2;
        int h = getMeasuredHeight() / 2;

        // The circle is drawn before super.onDraw so the text appears on top of it.
        canvas.drawCircle(w, h, Math.min(w, h), paint);

        super.onDraw(canvas);
    }
}
