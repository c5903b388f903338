/*
 * Text view that sets the fifth FontProvider typeface after each superclass constructor, unless it
 * is in the layout editor preview. In that preview, empty text is also shown as a dash.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;

public class TextViewOpenSansLight extends AppCompatTextView {

    public TextViewOpenSansLight(Context context) {
        super(context);

        applyFont();
    }

    /**
     * Applies the custom typeface outside edit mode.
     */
    private void applyFont() {
        // The private applyFont cannot be overridden, so outside edit mode the constructors always
        // set this font.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getFifthArabicFont(getContext()));
        }
    }

    public TextViewOpenSansLight(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont();
    }

    public TextViewOpenSansLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyFont();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Both conditions are needed: on a device empty text stays empty, and in the preview
        // non-empty text is shown as given.
        if (isInEditMode() && CommonUtils.isEmpty(text)) {
            super.setText("-", type);
            return;
        }
        super.setText(text, type);
    }
}
