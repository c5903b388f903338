/*
 * A centred text button in the icon font whose checked flag drives its selected state. setChecked
 * stores the flag, copies it into rotated and calls refresh, which passes it to setSelected and
 * redraws. isChecked and isAdded read the same flag.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.velbevik.tools.FontProvider;

/**
 * Round add/remove button with a checked state. In the browse lists checked means the button
 * offers to add the place; the transport mode buttons use it as "selected". The checked state is
 * also the view's selected state, so a selector background can show it.
 */
public class AddRemoveButtonTextView extends AppCompatTextView {

    /**
     * Within this class, only setChecked writes these two fields, and it gives both the same
     * value.
     */
    protected boolean checked;
    protected boolean rotated;

    public AddRemoveButtonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AddRemoveButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddRemoveButtonTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Called from every constructor.
     */
    protected void init() {
        // Called from the constructors, so an override runs before its subclass's own field
        // initializers.
        setGravity(Gravity.CENTER);
        // A glyph given by the layout is kept.
        if (getText() == null || getText().length() == 0) {
            setText("+");
        }
        // The layout editor cannot load the font, so the preview keeps the default typeface.
        if (!isInEditMode()) {
            setTypeface(FontProvider.getMtripFont(getContext()));
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        this.rotated = checked;
        refresh();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The checked state (read by the transport mode buttons as "this mode is chosen").
     */
    public boolean isAdded() {
        return checked;
    }

    public boolean isRotated() {
        return rotated;
    }

    public void refresh() {
        // Selected, not checked, is the drawable state that the background selector sees.
        setSelected(checked);
        invalidate();
    }
}
