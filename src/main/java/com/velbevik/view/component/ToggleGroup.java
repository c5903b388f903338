/*
 * Ties two ToggleButtons into a pair in which, once either is selected, exactly one stays checked.
 * Selection arrives two ways: a SelectingTouchListener on each button selects on finger lift
 * through setFirstChecked, and an ExclusiveCheckListener on each repairs the pair when a button
 * toggles itself. Both paths share the updating flag, so the group's own setChecked calls do not
 * re-enter the check listeners.
 */
package com.velbevik.view.component;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * Two toggle buttons of which one is selected: a touch selects the touched button and clears the
 * other. A listener set for a button hears the touch first; when it returns true the group selects
 * the button by hand, otherwise the button's own click handling runs and the group keeps the two
 * exclusive.
 */
public final class ToggleGroup {

    private final ToggleButton firstButton;
    private final ToggleButton secondButton;
    /** Set while the group itself changes the buttons, so the check listeners stay out. */
    private boolean updating;

    public ToggleGroup(ToggleButton firstButton, ToggleButton secondButton) {
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        // These replace any check listeners the buttons already had.
        firstButton.setOnCheckedChangeListener(new ExclusiveCheckListener(firstButton, secondButton));
        secondButton.setOnCheckedChangeListener(new ExclusiveCheckListener(secondButton, firstButton));
        // Installs the plain selecting handler, so touches select even before a caller sets a
        // listener.
        setFirstTouchListener(null);
        setSecondTouchListener(null);
    }

    public void setFirstTouchListener(final View.OnTouchListener listener) {
        // Each call wraps the new listener and replaces the previous wrapper; null means every
        // lift selects.
        firstButton.setOnTouchListener(new SelectingTouchListener(true, listener));
    }

    public void setSecondTouchListener(final View.OnTouchListener listener) {
        secondButton.setOnTouchListener(new SelectingTouchListener(false, listener));
    }

    /** Same as setFirstTouchListener. */
    public void setFirstToggleListener(View.OnTouchListener listener) {
        setFirstTouchListener(listener);
    }

    /** Same as setSecondTouchListener. */
    public void setSecondToggleListener(View.OnTouchListener listener) {
        setSecondTouchListener(listener);
    }

    /** Same as setFirstTouchListener. */
    public void setFirstListener(View.OnTouchListener listener) {
        setFirstTouchListener(listener);
    }

    /** Same as setSecondTouchListener. */
    public void setSecondListener(View.OnTouchListener listener) {
        setSecondTouchListener(listener);
    }

    /**
     * Checks the first button and clears the second, or the other way round.
     */
    public void setFirstChecked(boolean checked) {
        // The flag is cleared in finally, so an exception from a button cannot leave the check
        // listeners switched off.
        updating = true;
        try {
            firstButton.setChecked(checked);
            secondButton.setChecked(!checked);
        } finally {
            updating = false;
        }
    }

    public void setSecondChecked(boolean checked) {
        // setSecondChecked(true) becomes setFirstChecked(false): first unchecked, second checked.
        setFirstChecked(!checked);
    }

    public boolean isFirstChecked() {
        return firstButton.isChecked();
    }

    public boolean isSecondChecked() {
        return secondButton.isChecked();
    }

    /**
     * True when one of the two buttons is selected.
     */
    public boolean isSelectionMade() {
        // False only while both are unchecked, which can happen before any selection because the
        // constructor checks neither.
        return firstButton.isChecked() || secondButton.isChecked();
    }

    /**
     * Sets the label of the first button in both states.
     */
    public void setFirstText(String text) {
        setLabel(firstButton, text);
    }

    public void setSecondText(String text) {
        setLabel(secondButton, text);
    }

    /** Same as setFirstText. */
    public void setFirstLabel(String text) {
        setFirstText(text);
    }

    /** Same as setSecondText. */
    public void setSecondLabel(String text) {
        setSecondText(text);
    }

    private static void setLabel(ToggleButton button, String text) {
        // A ToggleButton shows textOn or textOff by state, so setting both keeps one label in
        // either state; setText shows it at once.
        button.setTextOn(text);
        button.setTextOff(text);
        button.setText(text);
    }

    private final class SelectingTouchListener implements View.OnTouchListener {
        private final boolean first;
        private final View.OnTouchListener listener;

        SelectingTouchListener(boolean first, View.OnTouchListener listener) {
            this.first = first;
            this.listener = listener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                // Only the lift of the finger selects; earlier events keep the button's own
                // pressed feedback.
                return false;
            }
            // A missing listener counts as handled. When a listener returns false, the lift goes
            // on to the button, which toggles itself and leaves the pair to
            // ExclusiveCheckListener.
            boolean handled = listener == null || listener.onTouch(v, event);
            if (handled) {
                // The button does not see this lift, so its pressed look is cleared here.
                v.setPressed(false);
                // first is true for the first button and false for the second, so either way the
                // touched button ends up checked.
                setFirstChecked(first);
            }
            return handled;
        }
    }

    /**
     * Keeps the pair exclusive when a button toggles itself: checking one clears the other, and
     * a button is not left unchecked while the other is unchecked too.
     */
    private final class ExclusiveCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final ToggleButton self;
        private final ToggleButton other;

        ExclusiveCheckListener(ToggleButton self, ToggleButton other) {
            this.self = self;
            this.other = other;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores changes the group makes itself, including the nested ones this method
            // triggers below.
            if (updating) {
                return;
            }
            updating = true;
            try {
                // Example: first checked, second tapped, so second checks itself and first is
                // cleared; first tapped while checked unchecks itself, second is unchecked too, so
                // first is checked again.
                if (isChecked) {
                    other.setChecked(false);
                } else if (!other.isChecked()) {
                    self.setChecked(true);
                }
            } finally {
                updating = false;
            }
        }
    }
}
