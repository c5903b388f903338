/*
 * Opens a full-screen dialog that shows a given point on a map. openLocation closes any earlier
 * instance under the same tag and stores the coordinates and three boolean flags in the arguments.
 * onViewCreated attaches a GPS waiting child, a map child and a download progress child, reusing
 * any that already exist by tag. It commits and runs the transaction at once. Navigation mode
 * changes are passed on to the map child.
 */
package com.velbevik.view.fragment.map;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.DownloadProgressViewFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;
import com.velbevik.view.fragment.map.google.GoogleLocateFragment;
import com.velbevik.view.fragment.map.locate.PositionFragment;

public class LocationMapDialog extends LocationFragment implements WaitingGPSFragment.PositionModeListener {

	/**
	 * Returns the dialog so the caller can keep a reference. The class's toString() serves as the
	 * tag for both dismissByTag and show.
	 */
	public static LocationMapDialog openLocation(FragmentManager fm,double latitude, double longitude){
		DialogResultHelper.dismissByTag(fm, LocationMapDialog.class.toString());
		
		final LocationMapDialog dialog = new LocationMapDialog();

		dialog.setStyle(DialogFragment.STYLE_NORMAL,
				R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putDouble("center_latitude_key", latitude);
		args.putDouble("center_longitude_key", longitude);
		// These flags reach the map child through the shared arguments. Only KY_IS_O_M is read
		// here, and setting it to false means this entry point always creates a PositionFragment.
		args.putBoolean("KY_IS_O_M",false);
		args.putBoolean("KY_IS_O_M_MM",true);
		args.putBoolean("KY_IS_O_M_MM_J",false);
		dialog.setArguments(args);
		
		dialog.show(fm, LocationMapDialog.class.toString());
		
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.locate_position_on_map_fragment, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LocationMapDialog.this.dismiss();				
			}
		});
		
		final FragmentManager fragmentManager = getChildFragmentManager();
		final FragmentTransaction trans = fragmentManager.beginTransaction();

		// The lookup by tag keeps a re-created view from adding a second instance. A found
		// fragment that is already attached is only shown.
		Fragment gpsStatusFragment = fragmentManager.findFragmentByTag(WaitingGPSFragment.class.toString());
		if (gpsStatusFragment == null) {
			gpsStatusFragment = new WaitingGPSFragment();
		}

		if (!gpsStatusFragment.isAdded()) {
			trans.add(R.id.gps_fragment_container, gpsStatusFragment, WaitingGPSFragment.class.toString());
		}
		else {
			trans.show(gpsStatusFragment);
		}

		Fragment f = fragmentManager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if (f == null) {
			// When true a GoogleLocateFragment is used, otherwise a PositionFragment. Both are
			// stored under the tag that onModeChanged looks up.
			boolean isOthers = getArguments().getBoolean("KY_IS_O_M");
			if(isOthers){
				f = new GoogleLocateFragment();
			}else{
				f = new PositionFragment();
			}

			// The map child receives this dialog's arguments, including the coordinates and flags.
			f.setArguments(getArguments());
		}
		
		if (!f.isAdded()) {
			trans.add(R.id.map_fragment_container, f, "CURRENT_FRAGMENT_MAP");
		}
		else {
			trans.show(f);
		}
		
		Fragment dlFragment = fragmentManager.findFragmentByTag(DownloadProgressViewFragment.class.toString());
		if (dlFragment == null) {
			dlFragment = new DownloadProgressViewFragment();
		}

		if (!dlFragment.isAdded()) {
			trans.add(R.id.dl_fragment_container, dlFragment, DownloadProgressViewFragment.class.toString());
		}
		else {
			trans.show(dlFragment);
		}
		
		
		trans.commit();
		// Runs the committed transaction right away, so the children are attached when
		// onViewCreated returns.
		fragmentManager.executePendingTransactions();
		
	}
	
	@Override
	public final boolean isReceiverEnabled() {
		return false;	
	}
	
	@Override
	public final void onLocationResult(int requestCode,int resultCode, Location location) { }
	
	/**
	 * Forwards the mode only to a map child that is a MapViewFragment. A GoogleLocateFragment or
	 * PositionFragment that is not one of those gets nothing.
	 */
	@Override
	public final void onModeChanged(int navMode) {
	
		final FragmentManager fm = getChildFragmentManager();
		Fragment f = fm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if (f != null && f instanceof MapViewFragment) {
			((MapViewFragment) f).onModeChanged(navMode);
		}
	}
}
