/*
 * Turns views into bitmap drawables for the offline map. Each public method builds a view with
 * markerView or balloonView and draws it with toDrawable into an ARGB bitmap of its laid-out size.
 * Markers are then passed through centred, while balloons get bounds from aboveItsPoint, which
 * puts the drawable's bottom middle on the point. A colour of 0 falls back to DEFAULT_COLOR, and a
 * null text becomes an empty string.
 */
package com.velbevik.osm.views.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.OsmNode;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.views.MarkerVector;
import com.velbevik.tools.AppUtils;

import org.mapsforge.android.maps.Projection;

/**
 * Builds the drawables of the offline (mapsforge) map: the markers of places (a coloured pin with
 * the subject's glyph or the place's number) and the balloons (name card) shown over a tapped
 * marker. Views are laid out off screen and drawn into bitmaps; a marker is centred on its point,
 * a balloon stands above it.
 */
public final class MarkerViewFactory {

    /** Marker colour when a place has none. */
    public static final int DEFAULT_COLOR = Color.rgb(0, 122, 204);

    private MarkerViewFactory() {
    }

    // ---------------------------------------------------------------- markers

    /** A pin of the colour with the text (a glyph of the font, or a number) on it. */
    public static Drawable createTextIconDrawable(final int color, final String text, final Context context,
            final Typeface font) {
        // Each call allocates and draws a fresh bitmap, so drawing many markers costs one bitmap
        // per marker.
        return centred(toDrawable(context, markerView(context, color, text, font)));
    }

    /** A pin of the colour with the subject glyph in the subjects font. */
    public static Drawable createIconDrawable(final int color, final String glyph, final Context context) {
        // With a null font, setTypeFace is never called, so the pin keeps the typeface
        // MarkerVector starts with.
        return createIconDrawableWithFont(color, glyph, context, null);
    }

    /** A pin of the colour with the text in the font (null: the subjects font). */
    public static Drawable createIconDrawableWithFont(final int color, final String text, final Context context,
            final Typeface font) {
        return centred(toDrawable(context, markerView(context, color, text, font)));
    }

    /** The marker of a place in its subject's colour and glyph. */
    public static Drawable createMarkerView(final Poi poi, final AirportPoint item, final Projection projection,
            final Context context) {
        // Colour order: the POI's colour, then the item's iconCode, then DEFAULT_COLOR. For
        // example, poi.color 0 with iconCode 0xFF336699 gives the item's colour. Because 0 always
        // means unset, fully transparent black can never be chosen.
        final int color = poi != null && poi.color != 0 ? poi.color : item != null && item.iconCode != 0 ? item.iconCode : DEFAULT_COLOR;
        // A POI symbol wins; otherwise the item's iconName is used. If that is null too,
        // markerView turns it into "" and the pin is bare.
        final String glyph = poi != null && poi.symbol != null ? poi.symbol : item != null ? item.iconName : null;
        return createIconDrawable(color, glyph, context);
    }

    /** The marker of a place with the label (the place's number or name) on it. */
    public static Drawable createLabelDrawable(final Poi poi, final String label, final Context context) {
        final int color = poi != null && poi.color != 0 ? poi.color : DEFAULT_COLOR;
        // Labels are drawn in the bold default typeface, not a glyph font.
        return createTextIconDrawable(color, label, context, Typeface.DEFAULT_BOLD);
    }

    /** The plain pin used when a place has no subject marker. */
    public static Drawable createDefaultMarker(final Context context) {
        // An empty label in the plain default typeface gives a bare pin of DEFAULT_COLOR.
        return createIconDrawableWithFont(DEFAULT_COLOR, "", context, Typeface.DEFAULT);
    }

    /** The marker of a gate or node of an airport plan, labelled with its title. */
    public static Drawable createDrawable(final OsmNode node, final Projection projection, final Context context) {
        final String title = node != null && node.title != null ? node.title : "";
        // Selected nodes get a fixed orange-red pin; every other node uses DEFAULT_COLOR.
        final int color = node != null && node.selected ? Color.rgb(230, 80, 30) : DEFAULT_COLOR;
        return createTextIconDrawable(color, title, context, Typeface.DEFAULT_BOLD);
    }

    /** The pin view of the colour with the text (used for annotations of the online map). */
    public static View createMarkerView(final int color, final String text, final Context context, final Typeface font,
            final int layoutRes) {
        // Delegates to the online-map factory, whose fallback for colour 0 points back to
        // DEFAULT_COLOR here.
        return com.velbevik.osm.views.marker.MarkerViewFactory.createMarkerView(color, text, context, font, layoutRes);
    }

    // ---------------------------------------------------------------- balloons

    /** The balloon of a place in the standard layout. */
    public static Drawable createBalloonView(final AirportPoint item, final Projection projection, final Context context) {
        return createBalloonView(item, projection, context, R.layout.custom_balloon_overlay_osm, null);
    }

    /** The balloon of a place in the layout: subject glyph (in the font), name and rating. */
    public static Drawable createBalloonView(final AirportPoint item, final Projection projection, final Context context,
            final int layoutRes, final Typeface font) {
        final View view = balloonView(context, layoutRes, item, font);
        return aboveItsPoint(toDrawable(context, view));
    }

    /** The balloon of a place with a picture (a journal photo) in place of the subject glyph. */
    public static Drawable createBalloonView(final AirportPoint item, final Projection projection, final Context context,
            final Bitmap picture) {
        // Layout 0 makes balloonView build its plain LinearLayout card, so this cast always
        // succeeds.
        final LinearLayout view = (LinearLayout) balloonView(context, 0, item, null);
        if (picture != null) {
            final ImageView image = new ImageView(context);
            final int size = dp(context, 48);
            image.setImageBitmap(picture);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Index 0 puts the 48 dp square, centre-cropped picture before the title in the
            // horizontal card.
            view.addView(image, 0, new LinearLayout.LayoutParams(size, size));
        }
        return aboveItsPoint(toDrawable(context, view));
    }

    /** The balloon of a place of the default subject (the user's own places). */
    public static Drawable createDefaultBalloonView(final AirportPoint item, final Projection projection, final Context context) {
        return createBalloonView(item, projection, context, R.layout.custom_balloon_overlay_osm_no_arrow, null);
    }

    /** The balloon of an itinerary place. */
    public static Drawable createBalloonDrawable(final AirportPoint item, final Projection projection, final Context context) {
        // Layout 0 gives the plain white card showing only the name.
        return aboveItsPoint(toDrawable(context, balloonView(context, 0, item, null)));
    }

    /** The balloon of the highlighted (current) itinerary place: white on the marker colour. */
    public static Drawable createHighlightedBalloonDrawable(final AirportPoint item, final Projection projection,
            final Context context) {
        final View view = balloonView(context, 0, item, null);
        // Uses the same iconCode-or-DEFAULT_COLOR rule as the marker fallback.
        view.setBackgroundColor(item != null && item.iconCode != 0 ? item.iconCode : DEFAULT_COLOR);
        // Found by id whether the view was inflated or built as a card, because balloonView gives
        // its own title that same id.
        final TextView title = (TextView) view.findViewById(R.id.balloon_item_title);
        if (title != null) {
            title.setTextColor(Color.WHITE);
        }
        return aboveItsPoint(toDrawable(context, view));
    }

    /** The text a balloon shows for the item: the place's name. */
    public static String balloonTitle(final AirportPoint item) {
        if (item == null) {
            return "";
        }
        // Name order: the attached POI's name, then poiName, then name, then "". For example, a
        // null poi with poiName "Gate B" returns "Gate B".
        if (item.poi != null && item.poi.name != null) {
            return item.poi.name;
        }
        if (item.poiName != null) {
            return item.poiName;
        }
        return item.name != null ? item.name : "";
    }

    // ---------------------------------------------------------------- helpers

    static View markerView(final Context context, final int color, final String text, final Typeface font) {
        final MarkerVector marker = new MarkerVector(context);
        marker.setMarkerLabel(color, text != null ? text : "");
        if (font != null) {
            marker.setTypeFace(font);
        }
        marker.setTextSize(dp(context, 14));
        marker.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 32), dp(context, 42)));
        marker.setMinimumWidth(dp(context, 32));
        marker.setMinimumHeight(dp(context, 42));
        return marker;
    }

    /**
     * A balloon view: the layout when one is given and inflates (its title, glyph and rating
     * views filled when present), else a plain card with the name.
     */
    static View balloonView(final Context context, final int layoutRes, final AirportPoint item, final Typeface font) {
        View view = null;
        // Layout 0 skips inflation entirely.
        if (layoutRes != 0) {
            try {
                // Inflated without a parent, so the root layout params in the file are not
                // applied; toDrawable measures the view later.
                view = LayoutInflater.from(context).inflate(layoutRes, null);
            } catch (RuntimeException e) {
                AppUtils.logException(e, false);
            }
        }
        // A root that is not a LinearLayout is also replaced by the card, even when inflation
        // succeeded.
        if (!(view instanceof LinearLayout)) {
            final LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setBackgroundColor(Color.WHITE);
            final int pad = dp(context, 6);
            card.setPadding(pad, pad, pad, pad);
            final TextView title = new TextView(context);
            title.setId(R.id.balloon_item_title);
            title.setTextColor(Color.BLACK);
            card.addView(title);
            view = card;
        }
        // Each view is looked up by id and skipped when absent, so a layout may omit any of the
        // title, glyph and background.
        final TextView title = (TextView) view.findViewById(R.id.balloon_item_title);
        if (title != null) {
            title.setText(balloonTitle(item));
        }
        final View glyph = view.findViewById(R.id.iconSubject1ITV);
        // The glyph is set only when the view is a TextView and an item exists; otherwise the
        // layout's own text stays.
        if (glyph instanceof TextView && item != null) {
            ((TextView) glyph).setText(item.iconName != null ? item.iconName : "");
            if (font != null) {
                ((TextView) glyph).setTypeface(font);
            }
        }
        final View glyphBackground = view.findViewById(R.id.iconSubject1BkgLL);
        // An iconCode of 0 leaves the layout's background as it is.
        if (glyphBackground != null && item != null && item.iconCode != 0) {
            glyphBackground.setBackgroundColor(item.iconCode);
        }
        return view;
    }

    /** Draws a detached view into a bitmap drawable of its measured size (at least 1x1). */
    static BitmapDrawable toDrawable(final Context context, final View view) {
        AppUtils.prepareView(view);
        // The minimum sizes set by markerView act as a floor when the size measured after
        // prepareView is smaller.
        int width = Math.max(view.getMeasuredWidth(), view.getMinimumWidth());
        int height = Math.max(view.getMeasuredHeight(), view.getMinimumHeight());
        // Bitmap.createBitmap rejects a zero width or height, so each side is kept at 1 pixel or
        // more.
        width = Math.max(1, width);
        height = Math.max(1, height);
        // Laying the view out at the chosen size before drawing gives its children their positions
        // inside the bitmap.
        view.layout(0, 0, width, height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // aboveItsPoint later replaces these bounds for balloons.
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    static Drawable centred(final Drawable drawable) {
        return org.mapsforge.android.maps.c.c.a(drawable);
    }

    /** Bounds so that the drawable stands above its point, centred horizontally. */
    static Drawable aboveItsPoint(final Drawable drawable) {
        // A Drawable reports -1 when it has no intrinsic size; clamping keeps each side at 1 pixel
        // or more.
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        // For example, 40 x 30 px gives bounds -20, -30, 20, 0, putting the bottom centre on the
        // point. With an odd width such as 41, the extra pixel goes right: -20 to 21.
        drawable.setBounds(-width / 2, -height, width - width / 2, 0);
        return drawable;
    }

    static int dp(final Context context, final int dp) {
        // Same conversion as in the online factory; for example, 48 dp at density 3.0 is 144 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
