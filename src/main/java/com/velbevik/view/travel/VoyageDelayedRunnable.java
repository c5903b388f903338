/*
 * Runnable that makes the given GuideVoyageActivity scroll to a page fixed at construction, so the
 * scroll can be posted to run later.
 */
package com.velbevik.view.travel;

final class VoyageDelayedRunnable implements Runnable
{

    private final GuideVoyageActivity activity;
    private final int page;

    public VoyageDelayedRunnable(final GuideVoyageActivity activity, final int page) {
        super();
        this.activity = activity;
        this.page = page;
    }

    @Override
    public final void run() {
        this.activity.scrollToPosition(this.page);
    }

}
