/*
 * Text view that reuses TextViewKelsonRegular's constructors but overrides the applyFont they
 * call. As a result the primary FontProvider typeface replaces the parent's secondary one. In the
 * layout editor preview, empty text is shown as a dash.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;

public class TextViewKelsonBold extends TextViewKelsonRegular {

    public TextViewKelsonBold(Context context) {
        super(context);
    }

    public TextViewKelsonBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewKelsonBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Make TextViewKelsonBold to use Custom Typeface.
     */
    @Override
    public final void applyFont() {
        // Runs from the parent's constructors through dynamic dispatch, before this class's own
        // constructor body.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getPrimaryArabicFont(getContext()));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Only in edit mode does empty text become "-", so the preview shows a placeholder; on a
        // device the text passes through unchanged.
        if (isInEditMode() && CommonUtils.isEmpty(text)) {
            super.setText("-", type);
            return;
        }
        super.setText(text, type);
    }
}
