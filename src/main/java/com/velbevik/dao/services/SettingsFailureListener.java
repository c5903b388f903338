/*
 * Play services failure listener that forwards the exception of a location settings check, with
 * the activity it was built for, to LocationService.onLocationSettingsFailure.
 */
package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * The device's location settings do not allow the request: the user is offered the fix when the
 * location client has one.
 */
final class SettingsFailureListener implements OnFailureListener {

    private final BaseMtripActivity activity;

    SettingsFailureListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        LocationService.onLocationSettingsFailure(activity, e);
    }
}
