/*
 * Carries the activity given at construction into each click; the clicked view is ignored, so one
 * instance can serve any number of views.
 */
package com.velbevik.view.fragment.preview;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

/**
 * Upgrade button of the preview footer: hands the click to PreviewFooterFragment.onUpgradeClicked.
 */
final class PreviewFooterUpgradeListener implements View.OnClickListener {

	private final BaseMtripActivity activity;

	PreviewFooterUpgradeListener(BaseMtripActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		PreviewFooterFragment.onUpgradeClicked(activity);
	}
}
