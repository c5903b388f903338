/*
 * Opens the note editing dialog as a child of the fragment. It passes the file name the pager
 * shows at the moment of the click.
 */
package com.velbevik.view.fragment.poiphoto;

import android.view.View;

import com.velbevik.view.fragment.picture.ItemNoteEditDialog;

final class EditCaptionClickListener
		implements View.OnClickListener {

	private final PoiPhotoFragment fragment;

	public EditCaptionClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		ItemNoteEditDialog.open2(fragment.getChildFragmentManager(), fragment.photoPager.getCurrent());
	}
}
