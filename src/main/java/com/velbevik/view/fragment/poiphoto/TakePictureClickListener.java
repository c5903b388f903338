/*
 * Starts adding a photo. Nothing happens unless the activity reports that storage is available. On
 * a device with a camera, the photo source dialog offers a choice, which the fragment handles in
 * onPhotoSourceSelected; without a camera, the gallery opens directly.
 */
package com.velbevik.view.fragment.poiphoto;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

final class TakePictureClickListener
		implements
			View.OnClickListener {

	private final PoiPhotoFragment fragment;

	public TakePictureClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		if (((BaseMtripActivity) fragment.getActivity()).ensureStorageAvailable()) {
			if (AppUtils.hasCamera(fragment.getActivity().getApplicationContext())) {
				PhotoSourceDialog.showWithPhotoOption(fragment.getChildFragmentManager(), false);
			} else {
				AppNavigator.requestGalleryFromFragment(fragment);
			}
		}
	}
}
