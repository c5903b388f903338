/*
 * Feeds a compass sensor and exposes its relative bearings to subclasses. The CompassSensor is
 * built in onCreate, listens only between onResume and onPause, and is released and dropped in
 * onDestroy. Every non-null location result is handed to it, and the getDistance overloads read
 * bearings back from it. Once the sensor is gone, every call on it is skipped and getDistance
 * returns 0F.
 */
package com.velbevik.view.fragment;

import android.location.Location;
import android.os.Bundle;

import com.velbevik.compass.CompassSensor;

/**
 * Location fragment with a compass: the sensor runs between onResume and onPause, gets every
 * location result, and gives subclasses the bearing of a point relative to the device heading
 * (getDistance) for their compass arrows.
 */
public abstract class LocationAwareFragment extends BaseLocationFragment implements CompassSensor.OrientationListener {

    /**
     * Null before onCreate and after onDestroy; every use below checks for that.
     */
    private CompassSensor compassSensor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display rotation is read once, at creation, and handed to the sensor with the
        // application context.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        compassSensor = new CompassSensor(this, rotation, getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (compassSensor != null) {
            // Sensor listeners are registered only while the fragment is resumed and are removed
            // in onPause.
            compassSensor.registerListeners();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (compassSensor != null) {
            compassSensor.unregisterListeners();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compassSensor != null) {
            compassSensor.release();
        }
        compassSensor = null;
    }

    /**
     * Hands the fix to the compass; subclasses call this through super.
     */
    @Override
    public void onLocationResult(int mode, int requestCode, Location location) {
        // A null location is ignored, so the compass keeps the last one it was given.
        if (compassSensor != null && location != null) {
            compassSensor.setLocation(location);
        }
    }

    /**
     * True while the fragment is attached with its view, so dialogs and views may be used.
     */
    protected final boolean isFragmentReady() {
        return !isActivityUnavailable() && getView() != null;
    }

    /**
     * The base ignores heading changes; subclasses override this to redraw their arrows.
     */
    @Override
    public void onOrientationChanged(float azimuth) {
    }

    @Override
    public boolean isSuspended() {
        // True while the activity is unavailable or the fragment is hidden.
        return isActivityUnavailable() || isHidden();
    }

    /**
     * Rotation of a compass arrow pointing at the coordinate, for the given heading.
     */
    protected final float getDistance(double latitude, double longitude, float azimuth) {
        return compassSensor == null ? 0F : compassSensor.getRelativeBearing(latitude, longitude, azimuth);
    }

    /**
     * Rotation of a compass arrow pointing at the coordinate, for the last heading measured.
     */
    protected final float getDistance(double latitude, double longitude) {
        return compassSensor == null ? 0F : compassSensor.getRelativeBearing(latitude, longitude);
    }
}
