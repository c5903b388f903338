/*
 * Carries the banner view and activity fixed at construction into every click; the view actually
 * clicked is not passed on, so it may differ from the banner view handed over.
 */
package com.velbevik.view.fragment.preview;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

/**
 * Upgrade button of the preview banner: hands the click to PreviewBannerFragment.onUpgradeClicked.
 */
final class PreviewUpgradeClickListener implements View.OnClickListener {

	private final View bannerView;
	private final BaseMtripActivity activity;

	PreviewUpgradeClickListener(View bannerView, BaseMtripActivity activity) {
		this.bannerView = bannerView;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		PreviewBannerFragment.onUpgradeClicked(bannerView, activity);
	}
}
