/*
 * Text view that uppercases its text with the device's default locale and passes it to
 * TextViewOpenSansLight, so all other styling comes from that parent.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.AppUtils;

import java.util.Locale;

public class TextViewOpenSansLightUpper extends TextViewOpenSansLight {
    public TextViewOpenSansLightUpper(Context context) {
        super(context);
    }

    public TextViewOpenSansLightUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewOpenSansLightUpper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty text goes up as a plain empty string and skips the conversion; TextView's own
        // constructor also sets XML text through this method, so layout text is uppercased too.
        if (AppUtils.isEmpty(text)) super.setText("", type);
        else super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
    }
}
