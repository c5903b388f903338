/*
 * Shows a full-screen dialog that hosts a NearbyPlaceListFragment for a given POI and subject.
 * showDialog dismisses any dialog already shown under the same tag and shows a new one with those
 * ids as arguments. onActivityCreated adds the child fragment, passing the same arguments, only on
 * first creation, so the child reads them in BaseNearbyFragment.onCreate.
 */
package com.velbevik.view.fragment.nearby;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class PoiDialogFragment extends DialogResultHelper {
	
	public static void showDialog(	final FragmentManager fragmentManager,
									final int poiId, 
									final int subjectId) {	
		// Dismissing by the class-name tag keeps a single instance on screen.
		dismissByTag(fragmentManager, PoiDialogFragment.class.getName());

		PoiDialogFragment newFragment = new PoiDialogFragment();
		newFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		// Read back as poiId in BaseNearbyFragment.onCreate.
		args.putInt("ID_POI_KEY", poiId);
		// subjectId becomes the subject id read by BaseNearbyFragment.onCreate; the pager always
		// opens on page 0.
		args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
		args.putBoolean("KY_HAS_VIEW_PAGER", true);
		args.putInt("CURRENT_POSITION_POI", 0);
		newFragment.setArguments(args);
		newFragment.show(fragmentManager, PoiDialogFragment.class.getName());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.poi_dialog, container, false);
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a restore, the child fragment manager brings back the existing child, so adding
		// again is skipped.
		if (savedInstanceState != null) return;

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		NearbyPlaceListFragment fragment = new NearbyPlaceListFragment();
		// The child gets the same bundle, including the POI id, subject id and start page.
		fragment.setArguments(getArguments());
		transaction.add(R.id.fragment_container, fragment);
		
		
		transaction.commit();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
}
