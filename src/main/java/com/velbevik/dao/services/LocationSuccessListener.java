/*
 * Forwards a last known location to LocationService.onActivityLastLocation with the activity, mode
 * and follow-up listener fixed at construction. This gives the static method the context that a
 * bare location callback lacks.
 */
package com.velbevik.dao.services;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;

final class LocationSuccessListener implements OnSuccessListener
{
    public LocationSuccessListener(BaseMtripActivity activity, int newMode, OnSuccessListener cb) {
        this.activity = activity;
        this.mode = newMode;
        this.listener = cb;
    }

    @Override
    public final void onSuccess(Object location) {
        LocationService.onActivityLastLocation(activity, mode, listener, (Location) location);
    }

    private final BaseMtripActivity activity;
    private final int mode;
    private final OnSuccessListener listener;
}
