/*
 * Text view that uppercases its text with the default locale before handing it to
 * TextViewOpenSansSemiBold, which keeps that parent's typeface and preview handling.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.AppUtils;

import java.util.Locale;

public class TextViewOpenSansSemiBoldUpper extends TextViewOpenSansSemiBold {
    public TextViewOpenSansSemiBoldUpper(Context context) {
        super(context);
    }

    public TextViewOpenSansSemiBoldUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewOpenSansSemiBoldUpper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty text goes up as "", so in the editor preview the parent still swaps it for "-";
        // with a Turkish default locale, "i" becomes a dotted capital I.
        if (AppUtils.isEmpty(text)) super.setText("", type);
        else super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
    }
}
