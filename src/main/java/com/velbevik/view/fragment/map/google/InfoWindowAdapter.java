/*
 * Builds the custom info window for a tapped marker from the marker's comma-separated snippet.
 * Token 3 is the background colour as an integer, token 4 is the symbol drawn in the subjects font
 * and token 1 is the rating; the marker title is the heading.
 */
package com.velbevik.view.fragment.map.google;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.component.RatingTextView;

final class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    final BaseGoogleMapFragment fragment;

    InfoWindowAdapter(BaseGoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        try {
            String snippet = marker.getSnippet();
            String[] split = snippet.split(",");
            // One view is inflated on first use and reused for every marker, so each call must set
            // every field again.
            if (infoView == null) {
                infoView = fragment.getActivity().getLayoutInflater().inflate(R.layout.custom_balloon_overlay_osm, null);
            }
            final View linearLayout = infoView.findViewById(R.id.iconSubject1BkgLL);
            // A snippet with fewer than five tokens, or with a non-numeric colour or rating,
            // throws. The catch then returns null, the map falls back to getInfoContents, which
            // also returns null, and the default window is shown.
            int bgColor = Integer.valueOf(split[3]);
            linearLayout.setBackgroundColor(bgColor);
            final TextView symbolTv = (TextView) infoView.findViewById(R.id.iconSubject1ITV);
            final Typeface tf = FontProvider.getMtripSubjectsFont(fragment.getActivity().getApplicationContext());
            symbolTv.setTypeface(tf);
            final String symbol = split[4];
            symbolTv.setText(symbol);
            final TextView titleView = (TextView) infoView.findViewById(R.id.balloon_item_title);
            titleView.setText(marker.getTitle());
            final RatingTextView rating = (RatingTextView) infoView.findViewById(R.id.poiRatingBarRB);
            rating.setRating(Float.valueOf(split[1]).floatValue());
            return infoView;
        } catch (Exception e) {
            return null;
        }

    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    View infoView;
}
