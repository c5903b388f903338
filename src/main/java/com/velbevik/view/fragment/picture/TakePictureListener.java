/*
 * Click handler for the fragment's camera button that asks AppNavigator to start a camera photo
 * from the hosting activity, cast to BaseMtripActivity.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

final class TakePictureListener implements View.OnClickListener {
	
	private final PictureFullScreenFragment fragment;
	
	public TakePictureListener(PictureFullScreenFragment pictureFullScreenFragment) {
		this.fragment = pictureFullScreenFragment;
	}

	@Override
	public final void onClick(View v) {
		AppNavigator.takeCameraPhotoFromActivity((BaseMtripActivity)fragment.getActivity());
	}
}
