/*
 * Shows a geofencing failure as a long toast, with GeofenceErrors turning the exception into text
 * and the FacebookSdk application context as the context. It holds no state, so the one shared
 * instance serves every call.
 */
package com.velbevik.dao.services;

import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnFailureListener;

final class GeofenceFailureListener implements OnFailureListener
{
    @Override
    public final void onFailure(Exception e)
    {
        String geofenceError = GeofenceErrors.getErrorMessage(FacebookSdk.getApplicationContext(), e);
        Toast.makeText(FacebookSdk.getApplicationContext(), geofenceError, Toast.LENGTH_LONG).show();
    }

    public GeofenceFailureListener(){

    }

    public static final GeofenceFailureListener instance = new GeofenceFailureListener();
}
