/*
 * Text view with TextViewKelsonBold's font that upper-cases its text in the default locale. Text
 * that AppUtils.isEmpty accepts becomes an empty string.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.AppUtils;

import java.util.Locale;

public class TextViewKelsonBoldUpper extends TextViewKelsonBold {

    public TextViewKelsonBoldUpper(Context context) {
        super(context);
    }

    public TextViewKelsonBoldUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewKelsonBoldUpper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (AppUtils.isEmpty(text)) {
            // This goes through TextViewKelsonBold.setText, so that parent's edit-mode rule still
            // sees the value passed here.
            super.setText("", type);
            return;
        }
        super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
    }
}
