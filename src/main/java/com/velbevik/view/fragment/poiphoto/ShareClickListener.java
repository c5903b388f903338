/*
 * Opens the share options dialog as a child of the fragment, but only when the current photo's
 * file exists in the image cache, checked by name with the application context. Otherwise an info
 * dialog shows the No_Pictures message.
 */
package com.velbevik.view.fragment.poiphoto;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.album.ShareOptionsDialog;

final class ShareClickListener
		implements View.OnClickListener {

	private final PoiPhotoFragment fragment;

	public ShareClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		if (ImageFileCache.
				fileExists
				(fragment.photoPager.getCurrent(),
						fragment.getActivity().getApplicationContext())) {
			ShareOptionsDialog.show4(fragment.getChildFragmentManager());
		} else {
			AppNavigator.
					showInfoDialogOnly(
							((BaseMtripActivity) fragment.getActivity()),
							fragment.getString(R.string.No_Pictures));
		}
	}
}
