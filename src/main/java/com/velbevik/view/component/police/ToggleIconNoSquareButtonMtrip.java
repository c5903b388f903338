/*
 * Toggle button that sets its typeface from FontProvider in every constructor, keeping
 * ToggleButton's normal measurement.
 */
package com.velbevik.view.component.police;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.velbevik.tools.FontProvider;

public class ToggleIconNoSquareButtonMtrip extends ToggleButton {
    public ToggleIconNoSquareButtonMtrip(Context context) {
        super(context);
        applyTypeface();
    }

    public ToggleIconNoSquareButtonMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public ToggleIconNoSquareButtonMtrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    /**
     * Public, overridable and called from the constructors, so an override runs before the
     * subclass's own fields are initialized; FontProvider receives the application context rather
     * than the view's.
     */
    public void applyTypeface() {
        if (isInEditMode()) return;
        setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
    }
}
