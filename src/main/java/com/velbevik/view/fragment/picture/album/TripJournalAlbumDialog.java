package com.velbevik.view.fragment.picture.album;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/** 
 * Full-screen dialog hosting the album of a category.
 */
public class TripJournalAlbumDialog extends DialogResultHelper {


	/**
	 * The category id travels as "current_category_key", the key CategoryAlbumFragment reads.
	 */
	public static void open(FragmentManager fm, int categoryId) {
		dismissByTag(fm, TripJournalAlbumDialog.class.toString());

		TripJournalAlbumDialog dialog = new TripJournalAlbumDialog();
		dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		args.putInt("current_category_key", categoryId);
		dialog.setArguments(args);

		dialog.show(fm, TripJournalAlbumDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.trip_journal_album_dialog, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The album fragment gets this dialog's own arguments, so it sees the same category key.
		// It is added only when the container holds no child yet.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_container_album) != null) {
			return;
		}
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		CategoryAlbumFragment f = new CategoryAlbumFragment();
		f.setArguments(getArguments());
		ft.add(R.id.fragment_container_album, f);
		ft.commit();
	}
}
