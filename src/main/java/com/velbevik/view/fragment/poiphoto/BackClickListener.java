/*
 * Handles the back button of the photo screen: when the fragment sits inside a dialog fragment, it
 * closes that dialog; otherwise it passes the press to the hosting activity's back handling.
 */
package com.velbevik.view.fragment.poiphoto;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class BackClickListener
		implements
			View.OnClickListener {

	private final PoiPhotoFragment fragment;

	public BackClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		if (fragment.getParentFragment() instanceof DialogFragment) {
			((DialogFragment) fragment.getParentFragment()).dismiss();
			return;
		}
		((BaseMtripActivity) fragment.getActivity()).handleBackButton();
	}
}
