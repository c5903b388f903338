/*
 * Play services success listener that passes its activity, message flag and request code to
 * LocationService.onLocationSettingsSatisfied once the settings check succeeds.
 */
package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * The device's location settings allow the request: the location service is started for it.
 */
final class SettingsSuccessListener implements OnSuccessListener<Object> {

    private final BaseMtripActivity activity;
    private final boolean showMessage;
    private final int requestCode;

    SettingsSuccessListener(BaseMtripActivity activity, boolean showMessage, int requestCode) {
        this.activity = activity;
        this.showMessage = showMessage;
        this.requestCode = requestCode;
    }

    /**
     * The response object is not read; only the values captured at construction are passed on.
     */
    @Override
    public void onSuccess(Object response) {
        LocationService.onLocationSettingsSatisfied(activity, showMessage, requestCode);
    }
}
