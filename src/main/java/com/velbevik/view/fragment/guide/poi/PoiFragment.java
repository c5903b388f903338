/*
 * Creates a POI detail page for a browsing screen's pager and stores the POI id, the trip period
 * and the first-day choice in its arguments bundle.
 */
package com.velbevik.view.fragment.guide.poi;

import android.os.Bundle;

/**
 * Detail page of one POI in BaseBrowsePoiActivity's pager.
 */
public final class PoiFragment extends PoiScreen.BasePoiFragment {

    /**
     * @param poiId      the POI shown
     * @param periodType trip period the POI was opened from, -1 for none
     * @param takeFirstDay whether the trip's first day is meant rather than the current one
     */
    public static PoiFragment newInstance(int poiId, int periodType, boolean takeFirstDay) {
        PoiFragment fragment = new PoiFragment();
        Bundle args = new Bundle();
        args.putInt("num", poiId);
        // A period of -1 is stored as given when the POI was not opened from a trip period.
        args.putInt("ZVISIT_ZPERIODTYPE", periodType);
        args.putBoolean("takeFirstCurrentDayNumber", takeFirstDay);
        fragment.setArguments(args);
        return fragment;
    }
}
