/*
 * Shows a full-screen dialog that hosts an AroundMeFragment. showDialog first dismisses any dialog
 * shown under the same tag, then shows a new one whose arguments start with no POI, no subject and
 * page 0. onActivityCreated adds the child fragment with those same arguments, but only on first
 * creation.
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

public class NearbyDialogFragment extends DialogResultHelper {
	
	public static void showDialog(	final FragmentManager fragmentManager) {	
		// Dismissing by the class-name tag keeps a single instance on screen.
		dismissByTag(fragmentManager, NearbyDialogFragment.class.getName());

		NearbyDialogFragment newFragment = new NearbyDialogFragment();
		newFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		args.putInt("ID_POI_KEY", -1);
		args.putInt("SUBJECT_ID_MTRIP_1", -1);
		args.putBoolean("KY_HAS_VIEW_PAGER", true);
		args.putInt("CURRENT_POSITION_POI", 0);
		newFragment.setArguments(args);
		newFragment.show(fragmentManager, NearbyDialogFragment.class.getName());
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

		AroundMeFragment fragment = new AroundMeFragment();
		// The child reads these arguments in BaseNearbyFragment.onCreate.
		fragment.setArguments(getArguments());
		transaction.add(R.id.fragment_container, fragment);
		
		
		transaction.commit();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
}
