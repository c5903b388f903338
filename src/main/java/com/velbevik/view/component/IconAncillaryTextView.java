/*
 * Icon-font TextView that replaces IconFontTextView's font hook with the ancillaries typeface from
 * FontProvider, loaded with the application context. In the layout editor no font is set.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class IconAncillaryTextView extends IconFontTextView {

    public IconAncillaryTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IconAncillaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconAncillaryTextView(Context context) {
        super(context);
    }

    /**
     * Final, so subclasses cannot swap this typeface again.
     */
    @Override
    protected final void applyFont() {
        if(isInEditMode())
            return;
        Context context = getContext().getApplicationContext();
        final Typeface iconFont = FontProvider.getMtripAncillariesFont(context);
        setTypeface(iconFont);
    }

}
