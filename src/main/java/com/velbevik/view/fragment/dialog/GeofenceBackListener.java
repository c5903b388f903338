/*
 * Back-button click handler that closes the geofence settings dialog without saving anything.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class GeofenceBackListener implements View.OnClickListener {
    private final GeofenceSettingsFragment fragment;

    public GeofenceBackListener(GeofenceSettingsFragment geofenceSettingsFragment) {
        this.fragment = geofenceSettingsFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.dismiss();
    }
}
