/*
 * Coupon browser whose back press, unless the fragment accepts it, returns to the guide activity.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.view.fragment.browse.GuideBrowserCouponListFragment;

public class GuideBrowserCouponListActivity extends BaseGuideBrowserListActivity {

	@Override
	protected final Fragment createFragment() {
		return new GuideBrowserCouponListFragment();
	}

	@Override
	public final void handleBackButton() {
		if (browserFragment != null && browserFragment.onAccept()) {
			return;
		}

		// Reached when no listener is attached or when onAccept returned false.
		AppNavigator.startGuideActivity(this);
	}

    @Override
    protected final String getBrowseTag() {
        return "Browse-coupon";
    }
}
