/*
 * Waits for a first position and reports the result to a host. The waiting flag is static, so
 * every instance and the static isWaiting and shouldSkipGps see one shared state. startWaiting
 * either ends at once with a recent cached position or shows the strip and starts LocationService.
 * The location receiver, registered only while resumed, then ends the wait through
 * onLocationFound. Both ways out (onLocationFound and stopWaiting) hide the strip and call
 * notifyMode.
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
import com.velbevik.dao.services.LocationService;
import com.velbevik.gps.LocationCache;
import com.velbevik.tools.AppSettings;

/**
 * The "waiting for your position" strip of the map screens. startWaiting asks the location
 * service for a fix and shows the strip until one arrives (local broadcast "com.velbevik.dl3");
 * then the strip hides and the host (the parent fragment or the activity, when it is a
 * PositionModeListener) is told the new position mode (GPS_MODE 2: following the position).
 */
public class WaitingGPSFragment extends Fragment {

    /** GPS_MODE when the map follows the device's position. */
    public static final int MODE_FOLLOW = 2;

    /** GPS_MODE when the position is not tracked. */
    public static final int MODE_OFF = 121120;

    /** Told when the position mode changes (a fix arrived, or waiting was given up). */
    public interface PositionModeListener {
        void onModeChanged(int mode);
    }

    /**
     * Static and volatile, so one value is shared by all instances and every thread sees the
     * latest write.
     */
    private static volatile boolean waiting;

    /**
     * -1 until startWaiting stores the code of the request.
     */
    private int requestCode = -1;

    private TextView statusView;

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a Location extra, or arriving after the wait ended, are ignored
            // by the check below.
            Location location = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
            if (waiting && location != null) {
                onLocationFound(location);
            }
        }
    };

    /** Whether a screen is waiting for a first position. */
    public static boolean isWaiting() {
        return waiting;
    }

    /** True when the GPS wait can be skipped: a recent position is already known. */
    public static boolean shouldSkipGps() {
        return LocationCache.getInstance().getFreshLocation() != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusView = new TextView(inflater.getContext());
        statusView.setGravity(Gravity.CENTER);
        statusView.setText(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
        // A recreated view takes its visibility from the shared flag, so it matches a wait that is
        // still running.
        statusView.setVisibility(waiting ? View.VISIBLE : View.GONE);
        return statusView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so positions broadcast while paused are
        // not received.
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
        statusView = null;
    }

    /**
     * Starts waiting for a position under the request code (the id of the button that asked);
     * a known recent position ends the wait at once.
     */
    public void startWaiting(boolean showMessage, int requestCode) {
        // Stored before the branch, so getRequestCode returns it on both paths.
        this.requestCode = requestCode;
        Location known = LocationCache.getInstance().getFreshLocation();
        // A cached recent position ends the wait within this call: the service is never started
        // and the strip is never shown.
        if (known != null) {
            waiting = true;
            onLocationFound(known);
            return;
        }
        waiting = true;
        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
        }
        // The service request needs an attached activity for its application context.
        if (getActivity() != null) {
            LocationService.startServiceWithRequest(getActivity().getApplicationContext(), showMessage, requestCode);
        }
    }

    /** Gives up waiting; the position is no longer followed. */
    public void stopWaiting() {
        // Unlike onLocationFound, this leaves the stored GPS_MODE untouched and reports MODE_OFF.
        waiting = false;
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        notifyMode(MODE_OFF);
    }

    public int getRequestCode() {
        return requestCode;
    }

    protected void onLocationFound(Location location) {
        waiting = false;
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        // GPS_MODE 2 is persisted only while attached, but the host is notified either way.
        if (getActivity() != null) {
            AppSettings.getInstance(getActivity().getApplicationContext()).setInt("GPS_MODE", MODE_FOLLOW);
        }
        notifyMode(MODE_FOLLOW);
    }

    private void notifyMode(int mode) {
        // The parent fragment is preferred: when it is a PositionModeListener the activity is not
        // told. When neither is one, no one is notified.
        Fragment parent = getParentFragment();
        if (parent instanceof PositionModeListener) {
            ((PositionModeListener) parent).onModeChanged(mode);
        } else if (getActivity() instanceof PositionModeListener) {
            ((PositionModeListener) getActivity()).onModeChanged(mode);
        }
    }
}
