/*
 * Save-button click handler that hands control to the geofence settings dialog's activateGeofence.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class GeofenceSaveListener implements View.OnClickListener {
    private final GeofenceSettingsFragment fragment;

    public GeofenceSaveListener(GeofenceSettingsFragment geofenceSettingsFragment) {
        this.fragment = geofenceSettingsFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.activateGeofence();
    }
}
