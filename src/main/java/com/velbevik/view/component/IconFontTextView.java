/*
 * TextView whose typeface is set by the overridable applyFont at the end of each constructor. By
 * default applyFont loads the Mtrip font through FontProvider with the application context, and
 * skips this in the layout editor.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

/**
 * Text view showing icon glyphs; the font comes from applyFont, which every constructor calls
 * and subclasses override to pick another icon font.
 */
public class IconFontTextView extends AppCompatTextView {

    public IconFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public IconFontTextView(Context context) {
        super(context);
        applyFont();
    }

    /**
     * Called from the constructors, so an override runs before its own class's field initializers
     * and must not depend on them.
     */
    protected void applyFont() {
        if (isInEditMode()) {
            return;
        }
        setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
    }

}
