/*
 * Builds detached marker views, sized in density-independent pixels, for the online maps, plus a
 * drawable variant that delegates to the offline-map factory of the same name. The returned views
 * are not attached to any parent; callers place them. A colour of 0 falls back to the other
 * factory's DEFAULT_COLOR, and a null text becomes an empty string.
 */
package com.velbevik.osm.views.marker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.osm.views.MarkerVector;

/**
 * Builds the marker views of the online maps (Skobbler annotations, Google markers): a coloured
 * pin with a glyph or a day number, the distance label of a place, the user's position.
 */
public final class MarkerViewFactory {

    private MarkerViewFactory() {
    }

    /**
     * A pin of the colour (0: the default colour) with the text on it, in the font (null: the
     * subjects font). The layout names the pin's size: the big layout gives the selected marker.
     */
    public static View createMarkerView(final int color, final String text, final Context context, final Typeface font,
            final int layoutRes) {
        // A text size of 0 makes the full overload choose the size from the layout.
        return createMarkerView(color, text, context, font, layoutRes, 0);
    }

    /** The same with the text size in pixels (0: the pin's default). */
    public static View createMarkerView(final int color, final String text, final Context context, final Typeface font,
            final int layoutRes, final int textSize) {
        // Only the exact marker_big_layout id counts as big; any other id, including 0, gives the
        // small pin.
        final boolean big = layoutRes == com.lybianspider.guide.libya.R.layout.marker_big_layout;
        final MarkerVector marker = new MarkerVector(context);
        marker.setMarkerLabel(color != 0 ? color : com.velbevik.osm.views.markers.MarkerViewFactory.DEFAULT_COLOR,
                text != null ? text : "");
        if (font != null) {
            marker.setTypeFace(font);
        }
        // At density 2.0 the big pin gets 18 dp = 36 px text and measures 44 x 58 dp = 88 x 116
        // px; the small pin gets 28 px text and measures 64 x 84 px.
        marker.setTextSize(textSize > 0 ? textSize : dp(context, big ? 18 : 14));
        final int width = dp(context, big ? 44 : 32);
        final int height = dp(context, big ? 58 : 42);
        marker.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // The offline factory's toDrawable takes the larger of the measured and minimum sizes, so
        // these minimums keep the pin size even when measuring yields less.
        marker.setMinimumWidth(width);
        marker.setMinimumHeight(height);
        return marker;
    }

    /** A label with the distance to a place. */
    public static View createPoiView(final String distance, final Context context) {
        final TextView label = new TextView(context);
        label.setText(distance != null ? distance : "");
        label.setTextColor(Color.WHITE);
        // Alpha 200 of 255 makes the dark background slightly see-through.
        label.setBackgroundColor(Color.argb(200, 40, 40, 40));
        final int pad = dp(context, 4);
        label.setPadding(pad, pad, pad, pad);
        return label;
    }

    /** The user's position: a blue dot. */
    public static View createLocationView(final Context context) {
        final View dot = new View(context);
        final int size = dp(context, 16);
        dot.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        dot.setMinimumWidth(size);
        dot.setMinimumHeight(size);
        dot.setBackgroundColor(Color.rgb(30, 120, 230));
        return dot;
    }

    /** The pin of the colour with the text as a drawable (Google markers). */
    public static Drawable createMarkerDrawable(final int color, final String text, final Context context,
            final Typeface font) {
        return com.velbevik.osm.views.markers.MarkerViewFactory.createIconDrawableWithFont(
                color != 0 ? color : com.velbevik.osm.views.markers.MarkerViewFactory.DEFAULT_COLOR, text, context, font);
    }

    static int dp(final Context context, final int dp) {
        // Rounds to the nearest pixel: 14 dp at density 0.75 is 10.5, which becomes 11 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
