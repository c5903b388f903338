/*
 * Adds only a listener type and a show method over PoiDialogFragment. show forwards its arguments
 * unchanged to PoiDialogFragment.open, so the fragment shown is the one that method creates.
 */
package com.velbevik.view.trip.dialog;

import android.support.v4.app.FragmentManager;

/**
 * The action sheet of a visit opened from the trip map; the same sheet as
 * {@link PoiDialogFragment}, whose actions go to the map screen.
 */
public class TripPoiDialog extends PoiDialogFragment {

    /**
     * The actions of the sheet, as the trip map screen implements them.
     */
    public interface PoiActionListener extends PoiDialogFragment.PoiActionListener {
    }

    public static void show(final FragmentManager fm, final int subject, final int idVisit,
                            final String poiSource, final int positionPoiClicked) {
        // Subject, visit id, source and clicked position pass through unchanged.
        PoiDialogFragment.open(fm, subject, idVisit, poiSource, positionPoiClicked);
    }
}
