/*
 * Text view with TextViewKelsonRegular's secondary typeface that upper-cases all text in the
 * default locale; for example "paris" becomes "PARIS".
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.AppUtils;

import java.util.Locale;

public class TextViewKelsonRegularUpper extends TextViewKelsonRegular {

    public TextViewKelsonRegularUpper(Context context) {
        super(context);
    }

    public TextViewKelsonRegularUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewKelsonRegularUpper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Text that AppUtils.isEmpty accepts is passed on as an empty string, and it still goes
        // through the parent's edit-mode check.
        if (AppUtils.isEmpty(text)) {
            super.setText("", type);
            return;
        }
        super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
    }

}
