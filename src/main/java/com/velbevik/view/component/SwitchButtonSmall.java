/*
 * Switch shrunk to 80 % in both directions on creation, whichever constructor is used.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Smaller variant of SwitchButton for list rows: the thumb and track are drawn at a reduced
 * scale.
 */
public class SwitchButtonSmall extends SwitchButton {

    public SwitchButtonSmall(Context context) {
        super(context);
        init();
    }

    public SwitchButtonSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchButtonSmall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Scaling happens around the view's pivot, by default its centre, and does not change the
        // space the view takes in layout.
        setScaleX(0.8f);
        setScaleY(0.8f);
    }
}
