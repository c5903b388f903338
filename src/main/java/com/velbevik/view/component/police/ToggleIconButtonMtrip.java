/*
 * Icon toggle button that keeps the parent's typeface setup and forces its measured size into a
 * square.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class ToggleIconButtonMtrip extends ToggleIconNoSquareButtonMtrip {
    public ToggleIconButtonMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public ToggleIconButtonMtrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    @Override
    public final void applyTypeface() {
        if (isInEditMode()) return;
        setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
    }

    // Keeps the button square, sized by its larger dimension.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For a measured 40 by 60 pixels, size is 60 and the view reports 60 by 60; the measure
        // specs are not consulted again.
        int size = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(size, size);
    }
}
