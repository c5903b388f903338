/*
 * Toggle button that sets a FontProvider typeface in each constructor, leaving its labels and
 * checked state to ToggleButton.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.velbevik.tools.FontProvider;

public class ToggleButtonKelsonBold extends ToggleButton {
    public ToggleButtonKelsonBold(Context context) {
        super(context);
        applyTypeface();
    }

    public ToggleButtonKelsonBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public ToggleButtonKelsonBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        // In the editor preview, where isInEditMode is true, no font is loaded and the preview
        // draws with the default typeface.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getPrimaryArabicFont(getContext()));
        }
    }
}
