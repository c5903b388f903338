/*
 * TextView that draws icons from the expenses font. Each constructor calls applyFont, which loads
 * the typeface from FontProvider with the application context. applyFont skips this in the layout
 * editor, so no custom font is set there.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class IconExpenseTextView extends AppCompatTextView {

    public IconExpenseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public IconExpenseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public IconExpenseTextView(Context context) {
        super(context);
        applyFont();
    }

    private void applyFont() {
        if(isInEditMode())
            return;
        Context context = getContext().getApplicationContext();
        final Typeface iconFont = FontProvider.getExpensesFont(context);
        setTypeface(iconFont);
    }

}
