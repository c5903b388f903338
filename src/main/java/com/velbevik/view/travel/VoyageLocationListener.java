/*
 * Success callback for a Play services location task. It forwards the resulting location unchanged
 * to GuideVoyageActivity.onLastLocation, which must cope with whatever value the task delivers.
 */
package com.velbevik.view.travel;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

final class VoyageLocationListener implements OnSuccessListener<Location>
{

    private final GuideVoyageActivity activity;

    public VoyageLocationListener(final GuideVoyageActivity activity) {
       super();
       this.activity = activity;
    }

    @Override
    public void onSuccess(final Location location) {
       this.activity.onLastLocation(location);
    }

}
