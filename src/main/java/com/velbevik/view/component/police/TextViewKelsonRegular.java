/*
 * Text view whose constructors call the overridable applyFont to set the secondary FontProvider
 * typeface; TextViewKelsonBold replaces that choice by overriding it. In edit mode, empty text is
 * replaced with a dash.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;

public class TextViewKelsonRegular extends AppCompatTextView {

    public TextViewKelsonRegular(Context context) {
        super(context);
        applyFont();
    }

    /**
     * Public and not final: an override changes the font that all three constructors apply, and it
     * runs before any subclass constructor body.
     */
    public void applyFont() {
        if (!isInEditMode()) {
            setTypeface(FontProvider.getSecondaryArabicFont(getContext()));
        }
    }

    public TextViewKelsonRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public TextViewKelsonRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Applies only in edit mode, so the layout editor preview shows a placeholder instead of
        // blank text.
        if (isInEditMode() && CommonUtils.isEmpty(text)) {
            super.setText("-", type);
            return;
        }
        super.setText(text, type);
    }
}
