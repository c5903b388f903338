/*
 * Shows the route-to-ship map layout and records a screen view unless the activity is finishing;
 * back presses are offered to the routing fragment first.
 */
package com.velbevik.view.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

public class CruiseRouteMapActivity extends BaseMtripActivity {

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.map_view_route_to_ship_activity);
        if (!isFinishing()) {
            trackScreenView("Map", true, false);
        }
    }

    @Override
    public final void handleBackButton() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment);
        // The routing fragment must implement DialogActionListener. If it accepts the back press
        // nothing more happens; otherwise AppNavigator handles it, and the activity finishes only
        // when that call returns true.
        if (fragment == null || !((BaseMtripFragment.DialogActionListener) fragment).onAccept()) {
            if (!AppNavigator.handleBackPressed(this, getSupportFragmentManager())) {
                return;
            }
            finish();
        }
    }
}
