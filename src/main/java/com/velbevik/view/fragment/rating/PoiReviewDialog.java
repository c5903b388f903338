/*
 * Shows a full-screen, title-less dialog whose body is a ReviewListFragment for one point of
 * interest. The static helper passes the id under "ID_POI_KEY" and shows the dialog under its
 * class-name tag, after calling dismissByTag with that same tag. On first view creation the dialog
 * hands its own arguments unchanged to the child fragment.
 */
package com.velbevik.view.fragment.rating;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class PoiReviewDialog extends DialogResultHelper {

	public static void showReviewDialog(FragmentManager fm, int poiId) {
		dismissByTag(fm, PoiReviewDialog.class.toString());

		PoiReviewDialog dlg = new PoiReviewDialog();
		dlg.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		args.putInt("ID_POI_KEY", poiId);
		dlg.setArguments(args);

		dlg.show(fm, PoiReviewDialog.class.toString());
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
		// After a restore, the child fragment manager recreates the earlier ReviewListFragment
		// itself, so adding another here would put two fragments in the container.
		if (savedInstanceState != null) return;

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ReviewListFragment frag = new ReviewListFragment();
		// The child gets the same Bundle, so it reads the "ID_POI_KEY" value in its onCreate.
		frag.setArguments(getArguments());
		ft.add(R.id.fragment_container, frag);
		ft.commit();
	}
}
