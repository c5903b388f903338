/*
 * Runnable that, each time it runs, passes its held activity to the static
 * TripGeniusActivity.computeItinerary.
 */
package com.velbevik.view.trip;

final class TripGeniusSecondRunnable implements Runnable {
    private final TripGeniusActivity activity;

    public TripGeniusSecondRunnable(final TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        TripGeniusActivity.computeItinerary(activity);
    }
}
