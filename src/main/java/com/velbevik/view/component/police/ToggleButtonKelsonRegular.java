/*
 * Toggle button with a FontProvider typeface set in each constructor; there is no Context-only
 * constructor, so it needs an AttributeSet, as from a layout.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.velbevik.tools.FontProvider;

public class ToggleButtonKelsonRegular extends ToggleButton {
    public ToggleButtonKelsonRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public ToggleButtonKelsonRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        // The layout editor preview keeps the default typeface.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getSecondaryArabicFont(getContext()));
        }
    }
}
