/*
 * Builds an empty frame in code and, the first time the view is made, adds a TripTravelFragment
 * into it as a child, which reaches the trip through this fragment. The trip is cached in a field
 * that getTrip fills and refresh clears under the fragment's lock. refresh then tells the child
 * list to reload, and saveSelectedTab writes the list's first visible row under the list's own
 * key.
 */
package com.velbevik.view.fragment.trip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * The trip planner screen ("my trip"): holds the trip being shown and shows its day list
 * ({@link TripTravelFragment}) as a child, which reaches the trip through {@link TripHost}.
 * Shown by TripActivity (its layout names this fragment) and GuideD1Activity.
 */
public class TripFragment extends BaseMtripFragment implements TripHost {

    private Trip trip;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The list goes in an inner frame: a <fragment> tag gives the root view the tag's own id.
        final FrameLayout root = new FrameLayout(inflater.getContext());
        final FrameLayout layout = new FrameLayout(inflater.getContext());
        // findFragmentById and the add transaction both find this frame by this id.
        layout.setId(R.id.fragment_container_trip);
        root.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a re-creation the child is restored by the child fragment manager.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container_trip) == null) {
            // The list shows the trip's current day ("num" is the zero-based day index).
            final TripTravelFragment list = new TripTravelFragment();
            final Bundle args = new Bundle();
            // currentDayNumber 3 gives num 2; with no trip, num is 0, the first day. getTrip runs
            // twice here, and once the first call has loaded the trip, the second returns the same
            // object.
            args.putInt("num", (getTrip() != null ? getTrip().currentDayNumber : 1) - 1);
            list.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_trip, list, TripTravelFragment.class.getName())
                    .commit();
        }
    }

    /**
     * The active trip (the main trip, or the template while one is shown), loaded on first use.
     * The list's background tasks call this too.
     */
    @Override
    public synchronized Trip getTrip() {
        // Nothing is loaded while the activity is unavailable, and a failed load is only logged;
        // either way, null is returned and the next call tries again.
        if (trip == null && !isActivityUnavailable()) {
            try {
                trip = Trip.getActiveTrip(getDatabase());
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
        return trip;
    }

    /**
     * Drops the cached trip, so the next getTrip reads it again, and reloads the day list.
     */
    @Override
    public void refresh() {
        // Cleared under the lock that getTrip holds, so it cannot interleave with a load in
        // progress.
        synchronized (this) {
            trip = null;
        }
        // Both caches are dropped before onItineraryChanged, so any getTrip made during the reload
        // reads the trip again.
        Trip.clearCache();
        final AbstractTripFragment list = getList();
        if (list != null && !isActivityUnavailable()) {
            list.onItineraryChanged();
        }
    }

    /**
     * Stores the first shown row under the list's position key; the list scrolls back to it on
     * its next load.
     */
    @Override
    public void saveSelectedTab() {
        final AbstractTripFragment list = getList();
        // Does nothing until the list, its recyclerView and activityHelper all exist.
        if (list == null || list.recyclerView == null || activityHelper == null) {
            return;
        }
        activityHelper.setInt(list.description(), list.recyclerView.getFirstVisiblePosition());
    }

    private AbstractTripFragment getList() {
        // Before the fragment is added there is no child list to look up, so null is returned.
        if (!isAdded()) {
            return null;
        }
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container_trip);
        // An empty frame, or a fragment of another type, also gives null.
        return fragment instanceof AbstractTripFragment ? (AbstractTripFragment) fragment : null;
    }
}
