/*
 * Runnable that, each time it runs, passes its held activity to the static
 * TripGeniusActivity.finishGenius.
 */
package com.velbevik.view.trip;

final class TripGeniusStartRunnable implements Runnable {
    private final TripGeniusActivity activity;

    public TripGeniusStartRunnable(final TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        TripGeniusActivity.finishGenius(activity);
    }
}
