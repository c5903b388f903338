/*
 * Text view with a set typeface that can force itself square by using its larger measured side for
 * both sides. Every constructor calls setup after the superclass constructor, and subclasses turn
 * square mode on by overriding it.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class SquareOptionTextView extends AppCompatTextView {

    public SquareOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public SquareOptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SquareOptionTextView(Context context) {
        super(context);
        setup();
    }

    /**
     * This runs after this class's field initializers, so a subclass that turns square mode on
     * here is not overwritten by the false default.
     */
    protected void setup() {
        setTypeface(FontProvider.getThirdArabicFont(getContext()));
    }

    private boolean squareMode = false;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (squareMode) {
            // Text measuring 60 by 30, for example, becomes 60 by 60.
            int max = Math.max(getMeasuredHeight(), getMeasuredWidth());
            setMeasuredDimension(max, max);
            // Measuring the text again at the squared size makes it lay out against it, without
            // asking for another layout pass from inside this one.
            super.onMeasure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY));
        }
    }

    public void setSquareModeActive(boolean active) {
        this.squareMode = active;
    }

}
