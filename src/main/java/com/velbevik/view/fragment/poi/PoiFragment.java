/*
 * Creates a pager page for one POI by storing its id under "num", the key the base fragment reads.
 * It lets the hosting pager forward a share request to the page.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;

/**
 * Detail page of one POI inside a pager (CouponPagerFragment and the POI dialog's pager).
 */
public final class PoiFragment extends BasePoiFragment {

    /**
     * What the hosting pager offers its pages.
     */
    public interface Listener {
        boolean isFacebookEnabled();

        void dismissOrFinish();
    }

    public static PoiFragment newInstance(int poiId) {
        PoiFragment fragment = new PoiFragment();
        Bundle args = new Bundle();
        args.putInt("num", poiId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shares the POI for the pager's share request (302 Facebook post, 300 review, ...).
     */
    public final void share(int requestCode) {
        if (!isActivityUnavailable() && poi != null) {
            // Ignored before the POI has loaded or after the activity is gone. The request code is
            // passed through unchanged.
            shareToFacebookForResults(requestCode);
        }
    }
}
