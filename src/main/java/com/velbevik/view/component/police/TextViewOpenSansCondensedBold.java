/*
 * Text view that applies the seventh FontProvider typeface after each superclass constructor,
 * except in the layout editor preview. In that preview it also shows a dash for empty text.
 * applyFont is private, so subclasses keep this font.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;

public class TextViewOpenSansCondensedBold extends AppCompatTextView {

    public TextViewOpenSansCondensedBold(Context context) {
        super(context);

        applyFont();
    }

    /**
     * Applies the custom typeface outside edit mode.
     */
    private void applyFont() {
        // isInEditMode is true only in the editor preview, where the default typeface stays.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getSeventhArabicFont(getContext()));
        }
    }

    public TextViewOpenSansCondensedBold(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont();
    }

    public TextViewOpenSansCondensedBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyFont();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // On a device, any text, empty or not, goes to the superclass unchanged.
        if (isInEditMode() && CommonUtils.isEmpty(text)) {
            super.setText("-", type);
            return;
        }
        super.setText(text, type);
    }
}
