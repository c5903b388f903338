/*
 * Turns a touch on the "near my gate" button into a stored flag pair in activityHelper and a page
 * reload. It mirrors AroundMeTouchListener with the two keys swapped.
 */
package com.velbevik.view.fragment.airport;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

/**
 * The "near my gate" toggle: stores the mode (distance_unit_key3, which excludes distance_unit_key2) and reloads the
 * visible subject page. ToggleButtonPair flips the button after this runs, so the new state is
 * the opposite of the current one.
 */
final class NearGateTouchListener implements View.OnTouchListener {

    private final AirportGuideListFragment fragment;

    NearGateTouchListener(AirportGuideListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // An unavailable activity or a disabled button stores nothing, but the touch is still
        // consumed.
        if (fragment.isActivityUnavailable() || !v.isEnabled()) {
            return true;
        }
        // Example: a checked button gives selected false, so distance_unit_key3 is cleared and
        // distance_unit_key2 is left unchanged before the reload.
        boolean selected = !((ToggleButton) v).isChecked();
        fragment.activityHelper.setBoolean("distance_unit_key3", selected);
        if (selected) {
            fragment.activityHelper.setBoolean("distance_unit_key2", false);
        }
        fragment.refreshCurrentPage();
        return true;
    }
}
