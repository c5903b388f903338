/*
 * Holds one CruiseItineraryMapActivity so a view's clicks can reach its static back handler; which
 * view was clicked does not matter.
 */
package com.velbevik.view.map;

import android.view.View;

final class CruiseItineraryClickListener implements View.OnClickListener {
    
    private final CruiseItineraryMapActivity activity;
    
    public CruiseItineraryClickListener(CruiseItineraryMapActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View v) {
        // Passes the held activity to the static helper that shows the itinerary.
        CruiseItineraryMapActivity.onBackClicked(activity);
    }
}
