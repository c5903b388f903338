/*
 * Square text view whose text is drawn in the typeface from FontProvider.getMtripFont.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

/**
 * Square option text view showing glyphs of the Mtrip icon font.
 */
public class SquareIconTextView extends SquareOptionTextView {

    public SquareIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareIconTextView(Context context) {
        super(context);
    }

    @Override
    protected void setup() {
        // super.setup is not called, so only square mode and the typeface are applied here.
        setSquareModeActive(true);
        // The layout preview keeps the default typeface and skips the font lookup.
        if (isInEditMode()) {
            return;
        }
        setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
    }
}
