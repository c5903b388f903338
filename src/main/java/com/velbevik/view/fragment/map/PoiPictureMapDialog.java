/*
 * Opens a full-screen map focused on a POI picture. showPoiPicture closes any earlier instance
 * under the same tag and stores the POI id, picture id, navigation mode code, position flag and
 * sliding item index in the arguments. onViewCreated attaches a GPS waiting child, a
 * LocatePoiFragment that receives those arguments, and a download progress child. Existing
 * children are reused by tag, and the transaction is run at once. Navigation mode changes are
 * passed on to the map child.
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
import com.velbevik.types.NavigationMode;
import com.velbevik.view.fragment.DownloadProgressViewFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;
import com.velbevik.view.fragment.map.locate.LocatePoiFragment;

public class PoiPictureMapDialog extends LocationFragment implements WaitingGPSFragment.PositionModeListener{

	/**
	 * navigationMode must not be null, since its code is read while the arguments are built. The
	 * returned dialog has already been shown under the class's toString() tag.
	 */
	public static PoiPictureMapDialog showPoiPicture(FragmentManager fragmentManager, 
		final int idPoi, final int idPicture, 
		NavigationMode navigationMode, boolean hasPosition, final int currSlidingItem) {
		
		DialogResultHelper.dismissByTag(fragmentManager, PoiPictureMapDialog.class.toString());
		
		final PoiPictureMapDialog dialog = new PoiPictureMapDialog();

		dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putInt("ID_POI_KEY", idPoi);
		args.putInt("ID_PICTURE", idPicture);
		args.putInt("com.velbevik.map.mode", navigationMode.code);		
		// hasPosition is stored under the key "is_picture". Any code reading these arguments has
		// to use that key.
		args.putBoolean("is_picture", hasPosition);
		args.putInt("c_s_picture", currSlidingItem);
		dialog.setArguments(args);
			
		dialog.show(fragmentManager, PoiPictureMapDialog.class.toString());
		return dialog;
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
				PoiPictureMapDialog.this.dismiss();				
			}
		});
		
		final FragmentManager fragmentManager = getChildFragmentManager();
		final FragmentTransaction trans = fragmentManager.beginTransaction();

		// The lookup by tag keeps a re-created view from adding a second GPS child. One that is
		// already attached is only shown.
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
			// Created only when no map child exists under the tag. A reused one keeps the
			// arguments it was created with.
			f = new LocatePoiFragment();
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
		// Forces the commit to run now, so all three children are attached before this method
		// returns.
		fragmentManager.executePendingTransactions();
		
	}
	
	@Override
	public final boolean isReceiverEnabled() {
		return false;	
	}
	
	@Override
	public final void onLocationResult(int requestCode,int resultCode, Location location) { }
	
	/**
	 * Passes the mode on only when the tagged child is a MapViewFragment.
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
