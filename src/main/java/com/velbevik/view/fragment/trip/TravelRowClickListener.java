/*
 * Reads the row's bound id and sort order at click time, finds the hosting FragmentActivity
 * through the view tree and asks PoiDialogFragment for the place dialog, passing the adapter's
 * current count.
 */
package com.velbevik.view.fragment.trip;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;

import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.poi.list.TravelRowHolder;

/**
 * Opens the place of a related-place row of a travel activity in the place dialog.
 */
final class TravelRowClickListener implements View.OnClickListener {

    private final ArrayAdapter<String> adapter;
    private final TravelRowHolder.Views views;

    TravelRowClickListener(final ArrayAdapter<String> adapter, final TravelRowHolder.Views views) {
        this.adapter = adapter;
        this.views = views;
    }

    @Override
    public final void onClick(final View v) {
        // An id of 0 or less means no place is bound, so nothing opens.
        if (views.itemId <= 0) {
            return;
        }
        // The rows are inflated with the application context; the list holding them belongs to the
        // screen, so the screen is found through the parents.
        final FragmentActivity activity = findActivity(v);
        // Nothing starts on a finishing activity, or when no view up the tree has an activity
        // context.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        PoiDialogFragment.showPoiDialog(activity.getSupportFragmentManager(), views.itemId, -1,
                views.sortOrder, adapter.getCount());
    }

    static FragmentActivity findActivity(final View v) {
        View view = v;
        // Checks each view's context from the clicked view upward and returns the first
        // FragmentActivity; a wrapper around the activity is not unwrapped, and reaching the top
        // of the tree gives null.
        while (view != null) {
            final Context context = view.getContext();
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            final ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
