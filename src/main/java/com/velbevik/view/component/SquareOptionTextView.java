package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class SquareOptionTextView extends AppCompatTextView {

    public SquareOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public SquareOptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SquareOptionTextView(Context context) {
        super(context);
        setup();
    }

    /**
     * Called from every constructor, so subclass overrides run before their own fields are
     * initialized.
     */
    protected void setup() {
        setTypeface(FontProvider.getThirdArabicFont(getContext()));
    }

    private boolean squareMode = false;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (squareMode) {
            int max = Math.max(getMeasuredHeight(), getMeasuredWidth());
            // Both sides use the larger measured dimension.
            setMeasuredDimension(max, max);
            // Setting the text again makes it relayout against the squared size.
            setText(getText());
        }
    }

    public void setSquareModeActive(boolean active) {
        this.squareMode = active;
    }

}
