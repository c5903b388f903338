/*
 * Same caption editor as CaptionDialog, opened under its own tag, but loadEntry searches only the
 * DAO by file name. A picture missing there yields null, and LoadNoteTask then dismisses the
 * dialog.
 */
package com.velbevik.view.fragment.picture;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;

public class ItemNoteEditDialog extends CaptionDialog {

	public static void open2(FragmentManager fm, String dataKey) {
		dismissByTag(fm, ItemNoteEditDialog.class.toString());

		ItemNoteEditDialog dialog = new ItemNoteEditDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle bundle = new Bundle();
		bundle.putString("KY_DATA", dataKey);
		dialog.setArguments(bundle);

		dialog.show(fm, ItemNoteEditDialog.class.toString());
	}

	@Override
	public final Picture loadEntry() {
		final MtripDao dao = MtripDao.getInstance(getActivity().getApplicationContext());
		return Picture.findByFileName(dao, this.dataKey);
	}
}
