/*
 * Edit text that only forwards its three constructors to AppCompatEditText and adds no typeface or
 * other behaviour of its own.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class EditTextMtrip extends AppCompatEditText {

    public EditTextMtrip(Context context) {
        super(context);
    }

    public EditTextMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMtrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
