/*
 * Stand-in for the BoomMenu library's obfuscated text-outside-circle button
 * (com.nightonke.boommenu.b.l) and its builder (l.a_2): a coloured circle holding an icon text
 * (in the given typeface) with a label below it. Builder members as the app calls them:
 * a(String) = icon text, a(Typeface) = icon typeface, c(int) = circle colour, d(int) = pressed
 * colour, e(int) = label string resource, b(int) = the button's view id, b() = finished builder,
 * handed to BoomMenuButton.a(). Part of a small working replacement.
 */
package com.nightonke.boommenu.b;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class l extends com.nightonke.boommenu.b.a_2 {

    l(Context context, a_2 builder) {
        super(context);
        setId(builder.id);
        setClickable(true);
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (56 * density);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView icon = new TextView(context);
        icon.setGravity(Gravity.CENTER);
        icon.setText(builder.iconText);
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        if (builder.typeface != null) {
            icon.setTypeface(builder.typeface);
        }
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, circle(builder.highlightedColor));
        background.addState(new int[0], circle(builder.normalColor));
        icon.setBackground(background);
        icon.setDuplicateParentStateEnabled(true);
        column.addView(icon, new LinearLayout.LayoutParams(size, size));

        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        if (builder.textRes != 0) {
            label.setText(builder.textRes);
        }
        column.addView(label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        int pad = (int) (8 * density);
        setPadding(pad, pad, pad, pad);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    public static class a_2 {
        String iconText = "";
        Typeface typeface;
        int normalColor = Color.DKGRAY;
        int highlightedColor = Color.GRAY;
        int textRes;
        int id = NO_ID;

        public a_2 a(String iconText) {
            this.iconText = iconText;
            return this;
        }

        public a_2 a(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public a_2 c(int normalColor) {
            this.normalColor = normalColor;
            return this;
        }

        public a_2 d(int highlightedColor) {
            this.highlightedColor = highlightedColor;
            return this;
        }

        public a_2 e(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public a_2 b(int id) {
            this.id = id;
            return this;
        }

        public a_2 b() {
            return this;
        }

        /** Makes the button view this builder describes. */
        public l a(Context context) {
            return new l(context, this);
        }
    }
}
