package com.velbevik.view.fragment.trip;

import com.velbevik.model.Trip;

/**
 * What the trip list fragments (AbstractTripFragment and its subclasses) need from the screen
 * that shows them: a parent fragment or the activity. It holds the trip being shown and redraws
 * the list after a visit changes.
 */
public interface TripHost {

    /**
     * The trip the list shows; null while it is not loaded yet.
     */
    Trip getTrip();

    /**
     * Reloads the trip and redraws the day list.
     */
    void refresh();

    /**
     * Remembers the shown list position, so coming back to the trip shows the same place.
     */
    void saveSelectedTab();
}
