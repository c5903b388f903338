/*
 * List dialog whose rows are fixed, not loaded. loadItems returns three MarkerInfo rows built from
 * string resources, and the base class reports the picked row under result code 1040.
 */
package com.velbevik.view.trip.dialog;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.AsyncListDialogFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Where the trip's accommodation comes from: the guide's accommodations, a private place or the
 * favourites. The choice goes back with result code 1040 (TripGeniusActivity.onItemSelected,
 * TripTravelFragment.onItemSelected).
 */
public class AccommodationDialog extends AsyncListDialogFragment {

    @Override
    protected final int getResultCode() {
        return 1040;
    }

    @Override
    protected final List<MarkerInfo> loadItems() {
        // A fixed-size list in display order: accommodations, private place, favourites.
        return Arrays.asList(
                new MarkerInfo("H", getString(R.string.Accommodation), 900000),
                new MarkerInfo("=", getString(R.string.Private_Place), 12111112),
                new MarkerInfo("9", getString(R.string.Favorites), 12111113));
    }
}
