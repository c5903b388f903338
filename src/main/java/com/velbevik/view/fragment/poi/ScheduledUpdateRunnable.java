package com.velbevik.view.fragment.poi;

/**
 * Runnable that updates the view of the POI fragment.
 */
final class ScheduledUpdateRunnable implements Runnable {
    /**
     * When the scheduled task runs.
     */
    @Override
    public final void run() {
        // The view update stays in BasePoiFragment; this runnable only holds the fragment until it
        // runs.
        BasePoiFragment.updateView(fragment);
    }

    /**
     * The fragment to update.
     */
    private final BasePoiFragment fragment;

    /**
     * Initialize a new update command.
     *
     * @param newFragment The fragment to update; may not be <code>null</code>.
     */
    public ScheduledUpdateRunnable(BasePoiFragment newFragment) {
        fragment = newFragment;
    }


}
