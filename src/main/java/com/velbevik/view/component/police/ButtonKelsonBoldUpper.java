/*
 * Button that uses the primary FontProvider typeface and shows its text in upper case. Each
 * constructor applies the font after the superclass constructor. Every setText call replaces text
 * that AppUtils.isEmpty accepts with an empty string and upper-cases anything else.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

import java.util.Locale;

public class ButtonKelsonBoldUpper extends AppCompatButton {

    public ButtonKelsonBoldUpper(Context context) {
        super(context);
        applyFont();
    }

    public ButtonKelsonBoldUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public ButtonKelsonBoldUpper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Applies the custom typeface outside edit mode.
     */
    private void applyFont() {
        // isInEditMode is true in the layout editor preview, so the preview keeps the default
        // typeface.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getPrimaryArabicFont(getContext()));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (AppUtils.isEmpty(text)) {
            super.setText("", type);
            return;
        }
        // Upper-casing follows the device's default locale, so the same text can come out
        // differently on devices set to different languages. toString drops any styling spans.
        super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
    }
}
