/*
 * Radio button that sets the primary FontProvider typeface after each constructor's superclass
 * call, except in the layout editor preview.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class RadioButtonKelsonBold extends AppCompatRadioButton {

    public RadioButtonKelsonBold(Context context) {
        super(context);
        applyFont();
    }

    public RadioButtonKelsonBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public RadioButtonKelsonBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Applies the custom typeface outside edit mode.
     */
    public final void applyFont() {
        // Public and final, so callers can apply the font again but subclasses cannot change which
        // font is used; in edit mode nothing happens.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getPrimaryArabicFont(getContext()));
        }
    }
}
