/*
 * Reads the holder's position and day when clicked, not when built, so one listener stays correct
 * while the holder is rebound to other entries.
 */
package com.velbevik.view.fragment.trip;

import android.view.View;
import android.widget.ArrayAdapter;

import com.velbevik.AppNavigator;
import com.velbevik.view.trip.GuideTripActivityAlbumActivity;

/**
 * Opens a picture of a travel activity full screen, in the trip's place album.
 */
final class PictureClickListener implements View.OnClickListener {

    private final ArrayAdapter<String> adapter;
    private final TripTravelFragment.PictureViewHolder holder;

    PictureClickListener(final ArrayAdapter<String> adapter, final TripTravelFragment.PictureViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(final View v) {
        // Positions outside 0 to count-1, such as a negative one or one left over after the list
        // shrank, open nothing: with 5 entries, 5 is rejected and 4 opens.
        if (holder.itemPosition < 0 || holder.itemPosition >= adapter.getCount()) {
            return;
        }
        // The album opens on the tapped picture; the entry's day stands for the album's place.
        AppNavigator.openAlbumFullScreen(v.getContext(), holder.itemPosition, holder.itemDay,
                GuideTripActivityAlbumActivity.class);
    }
}
