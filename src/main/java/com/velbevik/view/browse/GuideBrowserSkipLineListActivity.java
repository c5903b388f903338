/*
 * Skip-the-line browser whose back press, unless the fragment accepts it, opens the journal main
 * screen with false. It keeps the base analytics tag.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.view.fragment.browse.SkipLineListFragment;

public class GuideBrowserSkipLineListActivity extends BaseGuideBrowserListActivity {

	@Override
	protected final Fragment createFragment() {
		return new SkipLineListFragment();
	}

	@Override
	public final void handleBackButton() {
		if (browserFragment != null && browserFragment.onAccept()) {
			return;
		}

		AppNavigator.openJournalMain(this, false);
	}
}
