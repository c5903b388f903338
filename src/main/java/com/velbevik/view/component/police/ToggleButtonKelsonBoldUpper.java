/*
 * Toggle button that uppercases every label with the default locale; because ToggleButton sets its
 * on and off labels through setText when the checked state changes, those labels are uppercased as
 * well.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.AppUtils;

import java.util.Locale;

public class ToggleButtonKelsonBoldUpper extends ToggleButtonKelsonBold {
    public ToggleButtonKelsonBoldUpper(Context context) {
        super(context);
    }

    public ToggleButtonKelsonBoldUpper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButtonKelsonBoldUpper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty text is replaced by "" and the conversion is skipped.
        if (AppUtils.isEmpty(text)) super.setText("", type);
        else super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
    }
}
