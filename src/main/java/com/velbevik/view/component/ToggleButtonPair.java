/*
 * Makes two ToggleButtons act as a pair: lifting a finger on one flips it and unchecks the other,
 * so at most one is checked after a touch, and both can end unchecked. Caller touch listeners are
 * wrapped so that they run only on ACTION_UP, before the flip, and their result is returned.
 */
package com.velbevik.view.component;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

public final class ToggleButtonPair {
    private final ToggleButton firstButton, secondButton;

    public ToggleButtonPair(ToggleButton firstButton, ToggleButton secondButton) {
        this.firstButton = firstButton;
        this.secondButton = secondButton;

        // Installs the pairing behaviour at once, so it works even if no caller listener is ever
        // set.
        setFirstTouchListener(null);
        setSecondTouchListener(null);
    }

    /**
     * Replaces any earlier listener on the first button. A null onTouchListener makes the release
     * count as handled, while a caller's listener decides the return value; the flip happens
     * either way.
     */
    public final void setFirstTouchListener(final View.OnTouchListener onTouchListener) {
        firstButton.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_UP) {
                    boolean touchHandled = onTouchListener != null ? onTouchListener.onTouch(v, e) : true;
                    firstButton.setChecked(!firstButton.isChecked());
                    secondButton.setChecked(false);
                    return touchHandled;
                } else {
                    // Down, move and other events return false, so the button still gets them for
                    // its own handling.
                    return false;
                }
            }
        });
    }

    public final void setSecondTouchListener(final View.OnTouchListener onTouchListener) {
        secondButton.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_UP) {
                    boolean touchHandled = onTouchListener != null ? onTouchListener.onTouch(v, e) : true;
                    secondButton.setChecked(!secondButton.isChecked());
                    firstButton.setChecked(false);
                    return touchHandled;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Sets the second button to the opposite state, so exactly one button ends checked.
     */
    public final void setFirstChecked(boolean checked) {
        firstButton.setChecked(checked);
        secondButton.setChecked(!checked);
    }

    public final void setSecondVisibility(int visibility) {
        secondButton.setVisibility(visibility);
    }

    public final void setFirstEnabled(boolean enabled) {
        firstButton.setEnabled(enabled);
    }
}
