/*
 * Tour browser hosting the same GuideBrowserFragment as the general browser. An unaccepted back
 * press opens the journal main screen with false, and views are logged under the base tag.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.view.fragment.browse.GuideBrowserFragment;

public class GuideBrowserTourListActivity extends BaseGuideBrowserListActivity {

	@Override
	protected final Fragment createFragment() {
		return new GuideBrowserFragment();
	}

	@Override
	public final void handleBackButton() {
		if (browserFragment != null && browserFragment.onAccept()) {
			return;
		}

		// GO TO JOURNAL MAIN ACTIVITY
		AppNavigator.openJournalMain(this, false);
	}
}
