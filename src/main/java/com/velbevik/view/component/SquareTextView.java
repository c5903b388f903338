/*
 * SquareOptionTextView with square mode turned on during setup, so from construction it measures
 * to a square of its larger side.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

public class SquareTextView extends SquareOptionTextView {

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextView(Context context) {
        super(context);
    }

    @Override
    protected void setup() {
        super.setup();
        setSquareModeActive(true);
    }
}
