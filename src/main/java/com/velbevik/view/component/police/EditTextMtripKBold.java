/*
 * Edit text that applies the primary FontProvider typeface outside the layout editor preview. It
 * has no context-only constructor, so it can only be built with an attribute set, as layout
 * inflation does.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class EditTextMtripKBold extends AppCompatEditText {

    public EditTextMtripKBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public EditTextMtripKBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    /**
     * Applies the custom typeface outside edit mode.
     */
    private void applyFont() {
        // Skipped in edit mode, so the default typeface stays in the preview.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getPrimaryArabicFont(getContext()));
        }
    }
}
