/*
 * Text view that shows a single centered glyph in the font from FontProvider.getMtripFont. It is
 * colored with the pref_color_stars_off resource, or yellow in the layout editor. It keeps no
 * state and handles no input of its own, and every constructor runs the same setup.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

public class StarsRatingBarWithToggleButton extends AppCompatTextView {

    public StarsRatingBarWithToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public StarsRatingBarWithToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public StarsRatingBarWithToggleButton(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
        if (!isInEditMode()) {
            setTextColor(AppUtils.getColor(getContext(), R.color.pref_color_stars_off));
        } else {
            setTextColor(Color.YELLOW);
        }
        setText("6".trim());
        setGravity(Gravity.CENTER);

    }
}
