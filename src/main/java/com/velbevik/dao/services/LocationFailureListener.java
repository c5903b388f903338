/*
 * When getting a location fails, the listener falls back to the service's regular updates by
 * calling requestUpdates.
 */
package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;

final class LocationFailureListener implements OnFailureListener
{
    public LocationFailureListener(LocationService service) {
        this.service = service;
    }

    @Override
    public final void onFailure(Exception e) {
        service.requestUpdates();
    }
    private final LocationService service;
}
