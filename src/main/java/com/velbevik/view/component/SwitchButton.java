/*
 * SwitchCompat subclass with no behaviour of its own: checked state and listener calls are
 * SwitchCompat's, and SwitchButtonSmall builds on it. OnSwitchCheckedListener adds no methods, so
 * it is an ordinary OnCheckedChangeListener under another name.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch. It keeps its checked state, and the listener set with setOnCheckedChangeListener
 * hears every change, whether from a tap or from setChecked.
 */
public class SwitchButton extends SwitchCompat {

    /**
     * Listener for the switch's checked state.
     */
    public interface OnSwitchCheckedListener extends CompoundButton.OnCheckedChangeListener {
    }

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
