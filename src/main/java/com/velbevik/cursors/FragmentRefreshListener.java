/*
 * Success callback for a last-location request that ignores the value it receives and shows the
 * nearby dialog in the stored activity's fragment manager.
 */
package com.velbevik.cursors;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;

final class FragmentRefreshListener implements OnSuccessListener {
    private final BaseMtripActivity activity;

    @Override
    public final void onSuccess(Object o) {
        NearbyDialogFragment.showDialog(activity.getSupportFragmentManager());
    }

    public FragmentRefreshListener(BaseMtripActivity activity) {
        this.activity = activity;
    }
}
