/*
 * Shows a centred warning text while no position is known and hides it once one is. onCreateView
 * sets the first state from the cached fresh location. Between onResume and onPause, a local
 * broadcast receiver passes each received location to update. The receiver is registered and
 * unregistered in matching lifecycle calls, so it only receives while the fragment is resumed.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.gps.LocationCache;

/**
 * The GPS status line of the cruise route dialog: shown while no recent position is known,
 * hidden as soon as one arrives (local broadcast "com.velbevik.dl3").
 */
public class GpsStatusFragment extends Fragment {

    private TextView statusView;

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields null, which shows the warning again.
            Location location = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
            update(location);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusView = new TextView(inflater.getContext());
        statusView.setGravity(Gravity.CENTER);
        statusView.setText(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
        update(LocationCache.getInstance().getFreshLocation());
        return statusView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(locationReceiver, new IntentFilter("com.velbevik.dl3"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view makes isShowing false and update a no-op until the view is created
        // again.
        statusView = null;
    }

    /** Whether the line shows (no position known). */
    public boolean isShowing() {
        return statusView != null && statusView.getVisibility() == View.VISIBLE;
    }

    void update(Location location) {
        // The null check makes calls before onCreateView or after onDestroyView do nothing.
        if (statusView != null) {
            statusView.setVisibility(location == null ? View.VISIBLE : View.GONE);
        }
    }
}
