/*
 * Variant of SquareBigTextButton whose setup runs the base setup and then switches to the typeface
 * that FontProvider.getMtripFont returns. In the layout editor the base typeface is kept.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class SquareBigTextButtonIconTV extends SquareBigTextButton {

    public SquareBigTextButtonIconTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareBigTextButtonIconTV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void setup() {
        super.setup();
        if (isInEditMode()) {
            return;
        }

        setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
    }

}
