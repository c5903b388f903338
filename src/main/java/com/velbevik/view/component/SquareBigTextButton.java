/*
 * Square text view with centred text that accepts clicks, built on top of SquareOptionTextView's
 * setup.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Square button-like text view with its text centred; subclasses set their font in setup.
 */
public class SquareBigTextButton extends SquareOptionTextView {

    public SquareBigTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareBigTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareBigTextButton(Context context) {
        super(context);
    }

    @Override
    protected void setup() {
        // The parent setup runs first, so the square mode, gravity and clickable flag set here
        // take precedence over any it applies.
        super.setup();
        setSquareModeActive(true);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }
}
