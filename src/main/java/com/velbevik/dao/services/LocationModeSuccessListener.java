/*
 * Passes the last known location from a Play services task to
 * LocationService.onLastLocationReceived, together with the service and the mode fixed at
 * construction. That location can be null when the device has none.
 */
package com.velbevik.dao.services;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.tools.EmptyHolder;

final class LocationModeSuccessListener implements OnSuccessListener
{
    public LocationModeSuccessListener(LocationService service, EmptyHolder tracer, int mode)
    {
        this.service = service;
        this.tracer = tracer;
        this.mode = mode;
    }

    @Override
    public final void onSuccess(Object location)
    {
        LocationService.onLastLocationReceived(service, mode, (Location) location);
    }

    private final EmptyHolder tracer;
    private final int mode;
    private final LocationService service;
}
