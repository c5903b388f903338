/*
 * Fragment that shows a DatePickerView over the main trip's days and passes its three date events
 * up to the first host that implements DateChangeListener. The picker exists only between
 * onViewCreated and onDestroyView; outside that window, selections are kept in pendingPosition and
 * applied when the view is built again, so the getters and selectPosition work at any point in the
 * lifecycle.
 */
package com.velbevik.view.component.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Trip;
import com.velbevik.view.datepicker.DateChangeListener;
import com.velbevik.view.datepicker.DatePickerView;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.Date;

/**
 * Day strip over the main trip's days, starting on the trip's current day. Changes go to the
 * parent fragment when it is a DateChangeListener, else to the activity when it is one.
 * Positions count from 0; getDisplayPosition gives the day number from 1.
 */
public class TripDateFragment extends BaseMtripFragment implements DateChangeListener {

    private DatePickerView picker;
    /** Position asked for before the view exists; -1 when none. */
    private int pendingPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_date_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        picker = new DatePickerView(view, getDatabase(), this, false, true);
        // A selection made while no view existed, or saved by onDestroyView, is applied once and
        // then dropped.
        if (pendingPosition >= 0) {
            picker.setSelectedIndex(pendingPosition);
            pendingPosition = -1;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (picker != null) {
            // Saving the index here keeps the selected day across a view rebuild, such as a return
            // from the back stack.
            pendingPosition = picker.getSelectedIndex();
        }
        picker = null;
    }

    /**
     * Selected day from 0; before the view exists, the trip's current day.
     */
    public final int getSelectedPosition() {
        if (picker != null) {
            return picker.getSelectedIndex();
        }
        if (pendingPosition >= 0) {
            return pendingPosition;
        }
        try {
            // currentDayNumber counts from 1, so day 3 gives position 2; a value of 0 or less is
            // clamped to position 0.
            return Math.max(0, Trip.getMainTrip(getDatabase()).currentDayNumber - 1);
        } catch (Exception e) {
            // Not attached yet: no database to ask.
            return 0;
        }
    }

    /**
     * Day number of the selected day, counted from 1.
     */
    public final int getDisplayPosition() {
        return getSelectedPosition() + 1;
    }

    public final boolean hasSelection() {
        // Always false while there is no view, even when a pendingPosition is stored.
        return picker != null && picker.hasSelection();
    }

    public final Date getSelectedDate() {
        return picker == null ? null : picker.getSelectedDate();
    }

    /**
     * Shows the day at the position; kept for later when the view does not exist yet.
     */
    public final void selectPosition(int position) {
        if (picker == null) {
            // Later calls overwrite it, so only the last position survives until onViewCreated.
            pendingPosition = position;
            return;
        }
        picker.setSelectedIndex(position);
    }

    private DateChangeListener findHost() {
        // A parent fragment wins over the activity when both implement the interface.
        if (getParentFragment() instanceof DateChangeListener) {
            return (DateChangeListener) getParentFragment();
        }
        if (getActivity() instanceof DateChangeListener) {
            return (DateChangeListener) getActivity();
        }
        return null;
    }

    @Override
    public void onDateChanged(int position) {
        // With no host the event is dropped; the host is looked up on every call, so it always
        // follows the current parent and activity.
        DateChangeListener host = findHost();
        if (host != null) {
            host.onDateChanged(position);
        }
    }

    @Override
    public void onDateSettled(int position) {
        DateChangeListener host = findHost();
        if (host != null) {
            host.onDateSettled(position);
        }
    }

    @Override
    public void onDateSwipedBack(int position) {
        DateChangeListener host = findHost();
        if (host != null) {
            host.onDateSwipedBack(position);
        }
    }
}
