/*
 * Extends SquareTextView and sets the primary FontProvider typeface after each constructor's
 * superclass call, except in the layout editor preview.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;
import com.velbevik.view.component.SquareTextView;

public class CircleButtonMtrip extends SquareTextView {

    public CircleButtonMtrip(Context context) {
        super(context);
        applyFont();
    }

    public CircleButtonMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public CircleButtonMtrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Applies the custom typeface outside edit mode.
     */
    private void applyFont() {
        // Edit mode is the layout editor preview; skipping the font lookup there leaves the
        // default typeface.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getPrimaryArabicFont(getContext()));
        }
    }
}
