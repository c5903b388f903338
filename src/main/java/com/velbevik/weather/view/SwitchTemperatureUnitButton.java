/*
 * A SwitchButton subclass that adds no behaviour of its own. The three constructors only pass
 * through, so it can be created in code, inflated from XML, or inflated with a default style
 * attribute.
 */
package com.velbevik.weather.view;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.view.component.SwitchButton;

/**
 * The Celsius/Fahrenheit switch of the weather views (checked means Celsius).
 */
public class SwitchTemperatureUnitButton extends SwitchButton {

    public SwitchTemperatureUnitButton(Context context) {
        super(context);
    }

    public SwitchTemperatureUnitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchTemperatureUnitButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
