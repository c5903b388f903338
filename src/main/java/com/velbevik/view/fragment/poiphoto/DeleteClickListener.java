/*
 * Asks the user to confirm deleting the shown photo with a cancel/OK dialog. The message's string
 * id is also the request code, and PoiPhotoFragment.onResult2 checks that same id before deleting.
 */
package com.velbevik.view.fragment.poiphoto;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;

final class DeleteClickListener
		implements View.OnClickListener {

	private final PoiPhotoFragment fragment;

	public DeleteClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		AppNavigator.
				showCancelOkDialog(fragment.getChildFragmentManager(),
						fragment.getString(R.string.delete),
						fragment.getString(R.string.Are_you_sure_to_delete_this_picture),
						R.string.Are_you_sure_to_delete_this_picture,
						fragment.getActivity().getApplicationContext());
	}
}
