/*
 * Edit text whose three constructors each call applyFont after the superclass constructor, setting
 * the fourth FontProvider typeface.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class EditTextMtripOpenSamsRegular extends AppCompatEditText {

    public EditTextMtripOpenSamsRegular(Context context) {
        super(context);
        applyFont();
    }

    public EditTextMtripOpenSamsRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public EditTextMtripOpenSamsRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    /**
     * Applies the custom typeface outside edit mode.
     */
    private void applyFont() {
        // isInEditMode is true in the layout editor preview, so the default typeface is kept there
        // and no font lookup runs.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getFourthArabicFont(getContext()));
        }
    }
}
