/*
 * Success callback for a last-location request that ignores the value it receives and opens the
 * augmented reality screen from the stored activity.
 */
package com.velbevik.cursors;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

final class ActivityLocationListener implements OnSuccessListener {
    private final BaseMtripActivity activity;

    @Override
    public final void onSuccess(Object o) {
        AppNavigator.openAugmentedReality((Activity) activity);
    }

    public ActivityLocationListener(BaseMtripActivity activity) {
        this.activity = activity;
    }
}
