/*
 * Posted to run after an insert completes. Before it updates anything, it checks that the activity
 * is still live and that the page on screen shows the inserted POI.
 */
package com.velbevik.view.poi;

import com.velbevik.model.Poi;
import com.velbevik.view.fragment.guide.poi.PoiScreen.BasePoiFragment;

/**
 * Runs on the UI thread once a POI was added to a trip day: when the page shown is that POI, it is
 * marked as used in the trip and told that the itinerary changed (result code 4223, as
 * ItineraryInsertTask reports it).
 */
final class PoiResultTask implements Runnable {

    private final BaseBrowsePoiActivity activity;
    private final Integer dayId;
    private final Integer poiId;
    private final String siteCode;

    public PoiResultTask(BaseBrowsePoiActivity activity, Integer dayId, Integer poiId, String siteCode) {
        this.activity = activity;
        this.dayId = dayId;
        this.poiId = poiId;
        this.siteCode = siteCode;
    }

    @Override
    public final void run() {
        // A null poiId leaves nothing to match, so the task stops.
        if (activity.isFinishing() || poiId == null) {
            return;
        }
        final BasePoiFragment page = activity.currentPoi();
        if (page == null) {
            return;
        }
        final Poi poi = page.getPoi();
        // intValue unboxes poiId for a numeric ==; comparing two Integer objects with == would
        // test identity, not value.
        if (poi != null && poi.poiId == poiId.intValue()) {
            poi.usedInTrip = true;
            page.performAction(4223);
        }
    }
}
