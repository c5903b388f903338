/*
 * Lists a flight's on-board amenities in a dialog built entirely in code. show copies the flight's
 * amenities object into the arguments as a string, and onCreateView parses it back. onCreateView
 * then builds a scrolling column: a title, one row per amenity key, and a Done text that dismisses
 * the dialog. A missing or unreadable object shows every amenity as not available.
 */
package com.velbevik.view.fragment.airport;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import org.json.JSONObject;

/**
 * The on-board amenities of a flight (its "user_transport_amenities": has_wifi, has_fresh_food,
 * has_power, has_entertainment), one row each: the glyph of the flight-amenities font, the
 * amenity's name and whether it is available. Opened from FlightDetailFragment's "see detail".
 */
public final class AmenitiesDetailFragment extends DialogFragment {

    /**
     * Used both to dismiss and to show, so a new dialog replaces any open one.
     */
    private static final String TAG = AmenitiesDetailFragment.class.getName();

    /** Glyph, name and JSON key of each amenity, in FlightDetailFragment's order. */
    private static final String[] GLYPHS = {"f", "e", "h", "c"};
    /**
     * Parallel to GLYPHS and KEYS and indexed together up to KEYS.length, so all three must have
     * the same length and order.
     */
    private static final int[] NAMES = {R.string.Wi_Fi, R.string.Fresh_food, R.string.Power_outlets, R.string.Entertainment};
    private static final String[] KEYS = {"has_wifi", "has_fresh_food", "has_power", "has_entertainment"};

    public static void show(FragmentManager fm, JSONObject flight) {
        // With no manager or no flight, nothing is shown.
        if (fm == null || flight == null) {
            return;
        }
        final JSONObject amenities = flight.optJSONObject("user_transport_amenities");
        DialogResultHelper.dismissByTag(fm, TAG);
        final AmenitiesDetailFragment dialog = new AmenitiesDetailFragment();
        final Bundle args = new Bundle();
        // Stored as a string because a Bundle holds no JSONObject. A missing amenities object
        // becomes "{}".
        args.putString("amenities", amenities != null ? amenities.toString() : "{}");
        dialog.setArguments(args);
        dialog.show(fm, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = inflater.getContext();
        JSONObject amenities;
        try {
            // Falls back to "{}" when the arguments or the key are missing. A parse failure leaves
            // an empty object, so every row shows as not available.
            amenities = new JSONObject(getArguments() != null ? getArguments().getString("amenities", "{}") : "{}");
        } catch (Exception e) {
            AppUtils.logException(e, false);
            amenities = new JSONObject();
        }
        // 16dp in pixels; half of it spaces the rows.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, ctx.getResources().getDisplayMetrics());
        final LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);

        final TextView title = new TextView(ctx);
        title.setText(R.string.On_board_amenities);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(0, 0, 0, padding);
        list.addView(title);

        final int available = AppUtils.getColor(ctx, R.color.darkGreyColor);
        final int unavailable = AppUtils.getColor(ctx, R.color.lightGreyColor);
        for (int i = 0; i < KEYS.length; i++) {
            // A missing key reads as false, so that amenity shows as not available.
            final boolean has = amenities.optBoolean(KEYS[i]);
            final LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, padding / 2, 0, padding / 2);

            final TextView icon = new TextView(ctx);
            // The glyph strings are drawn in the flight-amenities font.
            icon.setTypeface(FontProvider.getFlightAmenitiesFont(ctx));
            icon.setText(GLYPHS[i]);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            // The icon and the label share one colour: dark grey when available, light grey when
            // not.
            icon.setTextColor(has ? available : unavailable);
            icon.setPadding(0, 0, padding, 0);
            row.addView(icon);

            final TextView label = new TextView(ctx);
            // For example, has_wifi true gives the Wi_Fi string, " - ", then the Available string.
            label.setText(getString(NAMES[i]) + " - " + getString(has ? R.string.Available : R.string.Not_available));
            label.setTextColor(has ? available : unavailable);
            row.addView(label);
            list.addView(row);
        }

        final TextView done = new TextView(ctx);
        done.setText(R.string.Done);
        done.setGravity(Gravity.END);
        done.setPadding(0, padding, 0, 0);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        list.addView(done);

        // The list scrolls when it is taller than the screen.
        final ScrollView scroll = new ScrollView(ctx);
        scroll.addView(list);
        return scroll;
    }
}
