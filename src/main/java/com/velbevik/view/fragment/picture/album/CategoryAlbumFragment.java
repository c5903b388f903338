/*
 * Shows the photos of one category, chosen by the int under current_category_key in the arguments,
 * with -1 when that key is absent, and hides the parent's take-picture button. The share button
 * first checks that the current picture's file exists. It then requests storage write permission
 * and, depending on the code that request returns, either does nothing, shows a dialog pointing to
 * Settings, or shares the picture.
 */
package com.velbevik.view.fragment.picture.album;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.model.Picture;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.poiphoto.PoiPhotoFragment;

/**
 * Display photos by category
 */
public final class CategoryAlbumFragment extends PoiPhotoFragment {

	@Override
	public final Cursor getPhotoCursor() {
		final Bundle args = getArguments();
		final int catKey = args.getInt("current_category_key", -1);

		return Picture.queryPicturesByCategory(catKey, getDatabase());
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs again when the fragment is recreated, so the view is logged on every
		// creation.
		Analytics.logActivityView("BrowseCategoryAlbum");
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
		view.findViewById(R.id.shareIV).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (ImageFileCache.fileExists(getCurrentPicturePath(), getActivity().getApplicationContext())) {
					// The returned codes are compared as given; any value other than the two
					// listed cases falls to the default branch, which shares.
					switch(requestWriteStoragePermission(9090)) {
					case 1140:
						break;
					case 1149:
						AppNavigator.showOkDialog(
								getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), 
								getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
								1447, null);
						break;
					default:
						ShareHelper.sharePicture((BaseMtripActivity)getActivity(), getCurrentPicturePath());
					}
				} else {
					// When the file is missing, nothing is shared and an info dialog is shown
					// instead.
					AppNavigator.showInfoDialogOnly(
							(BaseMtripActivity)getActivity(),
							getString(R.string.No_Pictures));
				}
			}
		});
	}
}
