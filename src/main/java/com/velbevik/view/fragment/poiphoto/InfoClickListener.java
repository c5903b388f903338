package com.velbevik.view.fragment.poiphoto;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.model.Picture;
import com.velbevik.view.BaseMtripActivity;

final class InfoClickListener
		implements View.OnClickListener {

	private final PoiPhotoFragment fragment;

	public InfoClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		AppNavigator.showInfoDialogOnly(((BaseMtripActivity) fragment.getActivity()),
				Picture.getCopyrightInfo(fragment.getDatabase(), fragment.photoPager.getCurrent()));
	}
}
