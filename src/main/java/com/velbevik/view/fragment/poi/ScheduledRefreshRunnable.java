package com.velbevik.view.fragment.poi;

/**
 * Runnable that refreshes the data of the POI fragment.
 */
final class ScheduledRefreshRunnable implements Runnable {
    /**
     * When the scheduled task runs.
     */
    @Override
    public final void run() {
        // The refresh logic stays in BasePoiFragment; this runnable only holds the fragment until
        // it runs.
        BasePoiFragment.refreshData(fragment);
    }

    /**
     * The fragment to refresh.
     */
    private final BasePoiFragment fragment;

    /**
     * Initialize a new refresh command.
     *
     * @param newFragment The fragment to refresh; may not be <code>null</code>.
     */
    public ScheduledRefreshRunnable(BasePoiFragment newFragment) {
        fragment = newFragment;
    }


}
