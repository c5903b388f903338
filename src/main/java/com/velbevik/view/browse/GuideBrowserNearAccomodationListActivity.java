/*
 * Nearby-accommodation browser whose unaccepted back press opens the trip or map. It does not
 * override getBrowseTag, so its view is logged under the base tag.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.view.fragment.browse.NearAccommodationListFragment;

/**
 * Activity class for guide browsers
 */
public class GuideBrowserNearAccomodationListActivity extends BaseGuideBrowserListActivity {

	@Override
	public final void handleBackButton() {
		if (browserFragment != null && browserFragment.onAccept()) {
			return;
		}

		AppNavigator.openTripOrMap(this, true);
	}

	@Override
	protected final Fragment createFragment() {
		return new NearAccommodationListFragment();
	}
}
