/*
 * Layout that, while disabled, takes taps away from its children and sends them to a separate
 * listener instead of the normal click listener.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Layout used as a button that still hears taps while disabled: those go to the
 * OnClickWhenEnabledListener, while taps on the enabled layout go to the normal click listener.
 */
public class OnClickWhenDisableLinearLayout extends LinearLayout {

    /**
     * Hears taps on the disabled layout.
     */
    public interface OnClickWhenEnabledListener {
        /**
         * Receives the layout itself as v.
         */
        void onClick(View v);
    }

    private OnClickWhenEnabledListener onClickWhenEnabledListener;

    public OnClickWhenDisableLinearLayout(Context context) {
        super(context);
    }

    public OnClickWhenDisableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnClickWhenDisableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; with null, disabled taps are still consumed but nothing runs.
     */
    public void setOnClickWhenEnabledListener(OnClickWhenEnabledListener listener) {
        this.onClickWhenEnabledListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled the layout takes the taps itself instead of its children.
        return !isEnabled() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming every event while disabled, the down included, is what lets the lift arrive;
        // only ACTION_UP fires a tap.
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
            // Returns true whether or not a listener is set, so the normal click listener never
            // runs while the layout is disabled.
            if (onClickWhenEnabledListener != null) {
                onClickWhenEnabledListener.onClick(this);
            }
            return true;
        }
        return super.performClick();
    }
}
