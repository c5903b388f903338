/*
 * Radio button that keeps its parent's primary typeface and upper-cases all text it is given. Text
 * that AppUtils.isEmpty accepts becomes an empty string.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.AppUtils;

import java.util.Locale;

public class RadioButtonKelsonBoldUpper extends RadioButtonKelsonBold {

    public RadioButtonKelsonBoldUpper(Context context) {
        super(context);
    }

    public RadioButtonKelsonBoldUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonKelsonBoldUpper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The parent constructor has already applied the font, so this call sets the same typeface
        // a second time.
        applyFont();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (AppUtils.isEmpty(text)) {
            super.setText("", type);
            return;
        }
        // Uses the default locale, so the result can differ between devices set to different
        // languages; for example "oslo" becomes "OSLO".
        super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
    }
}
