/*
 * Supplies Places autocomplete suggestions to an address field. It keeps its own results list
 * instead of ArrayAdapter's storage, and getCount and getItem read only that list. The Filter runs
 * a blocking Places query off the main thread in performFiltering and swaps the list in
 * publishResults. Each prediction is copied into a PlaceAutocomplete so it stays readable after
 * its buffer is released.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions of an address field (AutoCompleteTextView) from the Places autocomplete query for
 * the text typed, with the filter the form gives; a chosen suggestion's place id is then looked up.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete>
        implements Filterable {

    private final GoogleApiClient apiClient;
    private final AutocompleteFilter placeFilter;
    /**
     * Replaced as a whole by publishResults and never changed in place; empty at first, so the
     * count starts at 0.
     */
    private ArrayList<PlaceAutocomplete> results = new ArrayList<>();

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient apiClient, AutocompleteFilter filter) {
        // No list is passed to ArrayAdapter. Rows show each item's toString, which is its full
        // text.
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        this.apiClient = apiClient;
        this.placeFilter = filter;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        // Position must be below getCount; anything else throws IndexOutOfBoundsException from the
        // list.
        return results.get(position);
    }

    /** The suggestion shown at position. */
    public PlaceAutocomplete getPrediction(int position) {
        return getItem(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint, as when the field is cleared, gives count 0 and so empties
                // the list in publishResults.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> found = query(constraint.toString());
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Count 0 covers no matches, a failed query and a null constraint alike: the list
                // is emptied and the view invalidated.
                if (filterResults != null && filterResults.count > 0) {
                    results = (ArrayList<PlaceAutocomplete>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    results = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Choosing a suggestion puts its full text into the field.
                return resultValue instanceof PlaceAutocomplete
                        ? ((PlaceAutocomplete) resultValue).getFullText(null) : super.convertResultToString(resultValue);
            }
        };
    }

    /** Runs the autocomplete query on the filter's thread; no suggestions when it fails. */
    private ArrayList<PlaceAutocomplete> query(String text) {
        ArrayList<PlaceAutocomplete> found = new ArrayList<>();
        // Without a connected client, no query is made and no suggestions are shown.
        if (apiClient == null || !apiClient.isConnected()) {
            return found;
        }
        AutocompletePredictionBuffer buffer = null;
        try {
            // Blocks the filter thread for up to 60 seconds. The null argument means no bounds are
            // applied; the form's filter is applied as given.
            buffer = Places.GeoDataApi.getAutocompletePredictions(apiClient, text, null, placeFilter)
                    .await(60, TimeUnit.SECONDS);
            // A status other than success yields an empty list, not an error.
            if (buffer.getStatus().isSuccess()) {
                for (AutocompletePrediction prediction : buffer) {
                    found.add(new PlaceAutocomplete(prediction));
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and predictions copied before it are still
            // returned.
            AppUtils.logException(e, false);
        } finally {
            if (buffer != null) {
                // Released on every path, which is why each prediction is copied out first.
                buffer.release();
            }
        }
        return found;
    }

    /** One suggestion, kept after its buffer is released; its text is what the row shows. */
    public static final class PlaceAutocomplete implements AutocompletePrediction {

        private final String placeId;
        private final CharSequence primaryText;
        private final CharSequence secondaryText;
        private final CharSequence fullText;

        /**
         * A null style asks for plain text without match highlighting.
         */
        PlaceAutocomplete(AutocompletePrediction prediction) {
            placeId = prediction.getPlaceId();
            primaryText = prediction.getPrimaryText(null);
            secondaryText = prediction.getSecondaryText(null);
            fullText = prediction.getFullText(null);
        }

        @Override
        public String getPlaceId() {
            return placeId;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return primaryText;
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return secondaryText;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return fullText;
        }

        @Override
        public String toString() {
            // A null full text becomes the string "null" rather than throwing.
            return String.valueOf(fullText);
        }
    }
}
