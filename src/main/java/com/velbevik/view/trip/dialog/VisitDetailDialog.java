/*
 * Adds only a show method, which forwards unchanged to PoiDialogFragment.open. The sheet that
 * appears is whatever that method creates, with the same arguments.
 */
package com.velbevik.view.trip.dialog;

import android.support.v4.app.FragmentManager;

/**
 * The action sheet of a visit opened from a row of the trip's day list; the same sheet as
 * {@link PoiDialogFragment} (more info, visited, rate, directions, delete), whose actions go to
 * the list fragment.
 */
public class VisitDetailDialog extends PoiDialogFragment {

    public static void show(final FragmentManager fm, final int subject, final int idVisit,
                            final String poiSource, final int positionPoiClicked) {
        PoiDialogFragment.open(fm, subject, idVisit, poiSource, positionPoiClicked);
    }
}
