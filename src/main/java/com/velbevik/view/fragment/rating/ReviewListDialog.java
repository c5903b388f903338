/*
 * Shows a full-screen dialog that hosts a RateReviewFragment for one point of interest and passes
 * its save event outward. The static helper stores the id and a flag that says whether to open the
 * review list after saving. When the child reports a saved review, onReviewSaved forwards the
 * event to the parent fragment if it listens, and otherwise to the activity. Then, if the flag is
 * set, it opens PoiReviewDialog through the parent fragment's child manager, or through the
 * activity's manager when there is no parent fragment.
 */
package com.velbevik.view.fragment.rating;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class ReviewListDialog extends DialogResultHelper implements RateReviewFragment.ReviewSavedListener {

	public static void showReviewListDialog(FragmentManager fm, int poiId, boolean showListOnSave) {
		dismissByTag(fm, ReviewListDialog.class.toString());

		ReviewListDialog dlg = new ReviewListDialog();
		dlg.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		args.putInt("ID_POI_KEY", poiId);
		args.putBoolean("SHOW_LIST_ON_SAVE", showListOnSave);
		dlg.setArguments(args);

		dlg.show(fm, ReviewListDialog.class.toString());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.logActivityView("Poi-Review");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.container_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On restore the child manager has already recreated the RateReviewFragment, so skipping
		// here avoids a duplicate.
		if (savedInstanceState != null) return;

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		RateReviewFragment frag = new RateReviewFragment();
		frag.setArguments(getArguments());
		ft.add(R.id.fragment_container, frag);
		ft.commit();
	}

	@Override
	public void onReviewSaved() {
		Fragment parentFragment = getParentFragment();
		FragmentActivity parentActivity = getActivity();

		// The parent fragment comes first. The activity is told only when the parent fragment does
		// not implement the listener, so at most one receiver gets the event.
		if (parentFragment instanceof RateReviewFragment.ReviewSavedListener) {
			((RateReviewFragment.ReviewSavedListener) parentFragment).onReviewSaved();
		} else if (parentActivity instanceof RateReviewFragment.ReviewSavedListener) {
			((RateReviewFragment.ReviewSavedListener) parentActivity).onReviewSaved();
		}

		Bundle args = getArguments();
		// getBoolean returns false when the key is absent, so without the flag no list dialog
		// opens.
		if (args != null && args.getBoolean("SHOW_LIST_ON_SAVE")) {
			if (parentFragment != null) {
				FragmentManager fm = parentFragment.getChildFragmentManager();
				if (fm != null) {
					PoiReviewDialog.showReviewDialog(fm, args.getInt("ID_POI_KEY"));
					// Returning here keeps the activity branch from opening a second
					// PoiReviewDialog.
					return;
				}
			}

			if (parentActivity != null) {
				FragmentManager fm = parentActivity.getSupportFragmentManager();
				if (fm != null) {
					PoiReviewDialog.showReviewDialog(fm, args.getInt("ID_POI_KEY"));
				}
			}
		}
	}

}
