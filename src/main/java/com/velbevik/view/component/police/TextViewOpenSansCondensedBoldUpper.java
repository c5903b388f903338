/*
 * Text view with TextViewOpenSansCondensedBold's seventh typeface that upper-cases its text in the
 * default locale. Text that AppUtils.isEmpty accepts becomes an empty string.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.AppUtils;

import java.util.Locale;

public class TextViewOpenSansCondensedBoldUpper extends TextViewOpenSansCondensedBold {

    public TextViewOpenSansCondensedBoldUpper(Context context) {
        super(context);
    }

    public TextViewOpenSansCondensedBoldUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewOpenSansCondensedBoldUpper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (AppUtils.isEmpty(text)) {
            super.setText("", type);
            return;
        }
        // toString discards styling spans before upper-casing, so styled text arrives as plain
        // upper-case text.
        super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
    }
}
