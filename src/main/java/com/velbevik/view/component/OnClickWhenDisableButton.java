/*
 * Button that sends taps made while it is disabled through performClick to an optional listener,
 * which decides whether the ordinary click still happens.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Button that still hears taps while disabled. A tap on the disabled button asks the
 * OnClickWhenEnabledListener first: returning true consumes the tap; returning false with the
 * button enabled again lets the normal click listener run.
 */
public class OnClickWhenDisableButton extends AppCompatButton {

    /**
     * Asked when the disabled button is tapped. Implementations give one of the two methods;
     * true ends the tap there.
     */
    public interface OnClickWhenEnabledListener {
        /**
         * An implementation overriding neither method consumes every disabled tap, because
         * canClick defaults to true.
         */
        default boolean onClickWhenEnabled() {
            return canClick();
        }

        default boolean canClick() {
            return true;
        }
    }

    private OnClickWhenEnabledListener onClickWhenEnabledListener;

    public OnClickWhenDisableButton(Context context) {
        super(context);
    }

    public OnClickWhenDisableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnClickWhenDisableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClickWhenEnabledListener(OnClickWhenEnabledListener listener) {
        this.onClickWhenEnabledListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event while disabled, the down included, keeps the rest of the
        // gesture coming here; only the lift counts as a tap.
        if (!isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        if (!isEnabled()) {
            // With no listener the tap counts as consumed, so a disabled button with none set
            // ignores taps. The second isEnabled check lets a listener that re-enabled the button
            // and returned false fall through to the normal click.
            boolean consumed = onClickWhenEnabledListener == null || onClickWhenEnabledListener.onClickWhenEnabled();
            if (consumed || !isEnabled()) {
                return true;
            }
        }
        return super.performClick();
    }
}
