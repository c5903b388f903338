/*
 * Base text view for single icon glyphs. Every constructor calls initialize, which centres the
 * text, enables onDraw for subclasses and sets the Mtrip font outside the layout editor. refresh
 * is the redraw hook that subclasses call after changing their drawing state.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.velbevik.tools.FontProvider;

/**
 * Text view showing a glyph of the Mtrip icon font, centred. Subclasses draw their own
 * background around the glyph; they hook into initialize, which every constructor calls.
 */
public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public IconTextView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Runs from the constructors, before subclass fields are initialized.
     */
    protected void initialize() {
        setGravity(Gravity.CENTER);
        // Clears the will-not-draw flag so that onDraw overrides, such as the circle in
        // CircleIconTextView, are called.
        setWillNotDraw(false);
        // The layout editor keeps the default typeface, since the font is not loaded there.
        if (isInEditMode()) {
            return;
        }
        setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
    }

    /**
     * Redraws the view after a change of its drawing state.
     */
    public void refresh() {
        // CircleIconTextView calls this after changing its circle colour.
        invalidate();
    }

}
