/*
 * Hosts one browser fragment in a fixed container and forwards search requests to it.
 * startBackgroundServices logs the view under getBrowseTag, sets the layout, and then either
 * reuses the fragment already in the container or adds the one from createFragment. If that
 * fragment implements DialogActionListener, it is stored in browserFragment, where subclass back
 * handlers and onSearchRequested use it, until onDestroy clears it.
 */
package com.velbevik.view.browse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.DataLoader;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment.DialogActionListener;

/**
 * Base class for guide browsers: hosts the browser fragment created by {@link #createFragment()}.
 */
public abstract class BaseGuideBrowserListActivity extends BaseMtripActivity {

	/**
	 * The hosted fragment, when it handles accept/reject actions
	 */
	protected DialogActionListener browserFragment;

	@Override
	public final void onLocationAction() {
		super.onLocationAction();
	    // Final, so every subclass refreshes data through DataLoader after the base location
	    // handling.
	    DataLoader.update(this);
	}

	@Override
	public boolean onSearchRequested() {
		if (browserFragment != null) {
			browserFragment.onReject();
		}
		// Returning false reports that no search was started; the fragment only receives a reject.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		browserFragment = null;
	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);

		Analytics.logActivityView(getBrowseTag());

		setContentView(R.layout.guide_browser_list_activity_new);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		// Checking the container first keeps a fragment restored after recreation instead of
		// adding a second one.
		Fragment browserFragment = fragmentManager.findFragmentById(R.id.fragment_browser_container);
		if (browserFragment == null) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			browserFragment = createFragment();

			transaction.add(R.id.fragment_browser_container, browserFragment);
			transaction.commit();
		}

		// If the fragment does not implement the listener, browserFragment stays null and back
		// handlers skip the accept step.
		if (browserFragment instanceof DialogActionListener) {
			this.browserFragment = (DialogActionListener) browserFragment;
		}
	}

	protected String getBrowseTag() {
		return "Brower";
	}

	/**
	 * Creates the fragment which will be displayed
	 */
	protected abstract Fragment createFragment();
}
