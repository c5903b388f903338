/*
 * Builds a vertical, centred toggle from two text views, one for an icon glyph and one for a
 * label, found in an optional layout or made in code. Every setter stores its value and calls
 * refreshState, which repaints the icon text, both text colours and, when both are set, the
 * background from the checked flag. The view registers itself as its own click listener in init,
 * so a tap always runs toggle first and the caller's listener second.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.tools.FontProvider;

/**
 * Toggle made of an icon glyph and a label. The checked state picks the icon, the background and
 * the text colour; a click flips it.
 */
public class IconTextViewToggle extends LinearLayout implements Checkable, View.OnClickListener {

    /** -1 means no background was given for that state. */
    protected int bkgOn = -1;
    protected int bkgOff = -1;
    protected boolean checked;

    private int textColorOn = Color.WHITE;
    private int textColorOff = Color.DKGRAY;
    private String iconOn = "";
    private String iconOff = "";

    private TextView iconView;
    private TextView textView;
    private OnClickListener clickListener;

    public IconTextViewToggle(Context context) {
        super(context);
        init(context);
    }

    public IconTextViewToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates getLayout() (when it names one) and uses its first two text views as icon and
     * label; missing ones are created here.
     */
    protected void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Called during construction, so an override runs before the subclass's own field
        // initialisers have run.
        int layout = getLayout();
        // The layout preview skips inflation, so there both text views are always created in code.
        if (layout != 0 && !isInEditMode()) {
            LayoutInflater.from(context).inflate(layout, this, true);
        }
        TextView[] found = new TextView[2];
        // The one-element array is a counter shared across the recursion: the first text view
        // found depth-first becomes the icon, the second the label, and any later ones are
        // ignored.
        collectTextViews(this, found, new int[]{0});
        iconView = found[0];
        textView = found[1];
        // Missing views are appended after whatever was inflated, so with getLayout 0 the icon
        // sits above the label.
        if (iconView == null) {
            iconView = new TextView(context);
            iconView.setGravity(Gravity.CENTER);
            addView(iconView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (textView == null) {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (!isInEditMode()) {
            iconView.setTypeface(FontProvider.getMtripFont(context.getApplicationContext()));
        }
        // super is used because this class's own setOnClickListener only stores the caller's
        // listener.
        super.setOnClickListener(this);
        setClickable(true);
    }

    /**
     * Stops once found is full; a child that is a TextView, including subclasses such as Button,
     * is taken without looking inside it.
     */
    private static void collectTextViews(ViewGroup group, TextView[] found, int[] count) {
        for (int i = 0; i < group.getChildCount() && count[0] < found.length; i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                found[count[0]++] = (TextView) child;
            } else if (child instanceof ViewGroup) {
                collectTextViews((ViewGroup) child, found, count);
            }
        }
    }

    /**
     * Layout inflated into the toggle; 0 builds the two text views in code.
     */
    protected int getLayout() {
        return 0;
    }

    public void setBkgOn(int bkgOn) {
        this.bkgOn = bkgOn;
        refreshState();
    }

    public void setBkgOff(int bkgOff) {
        this.bkgOff = bkgOff;
        refreshState();
    }

    public void setInstructionTextColorOn(int color) {
        this.textColorOn = color;
        refreshState();
    }

    public void setInstructionTextColorOff(int color) {
        this.textColorOff = color;
        refreshState();
    }

    public void setTextAndIcons(String text, String iconOn, String iconOff) {
        // Null icons become empty strings, so refreshState shows blank icon text. The label is set
        // only here because it does not change with the state.
        this.iconOn = iconOn == null ? "" : iconOn;
        this.iconOff = iconOff == null ? "" : iconOff;
        textView.setText(text);
        refreshState();
    }

    /**
     * Same as setTextAndIcons.
     */
    public final void setLabels(String text, String iconOn, String iconOff) {
        setTextAndIcons(text, iconOn, iconOff);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The toggle keeps its own click handling and calls the given listener after flipping.
        this.clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        toggle();
        // The listener gets this view rather than v, and it runs after toggle, so isChecked
        // already reports the new state.
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    private void refreshState() {
        if (iconView == null || textView == null) {
            return;
        }
        iconView.setText(checked ? iconOn : iconOff);
        // Icon and label always share one colour: with the defaults a checked toggle is white and
        // an unchecked one dark grey.
        int color = checked ? textColorOn : textColorOff;
        iconView.setTextColor(color);
        textView.setTextColor(color);
        // The background changes only while enabled and only when both resources were given;
        // otherwise the view keeps whatever background it already has.
        if (isEnabled() && bkgOn != -1 && bkgOff != -1) {
            setBackgroundResource(checked ? bkgOn : bkgOff);
        }
    }

}
