package com.velbevik.view.fragment.poi;

/**
 * Interface definition for a callback to be invoked when the
 * itinerary changes.
 */
public interface OnItineraryChangedListener {
    /**
     * Called when the itinerary is changed.
     */
    void onItineraryChanged();

}
