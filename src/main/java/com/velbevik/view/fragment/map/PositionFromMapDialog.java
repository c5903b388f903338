/*
 * Lets the user pick a position by moving a map and confirming its centre. open() closes any
 * earlier instance under the same tag and shows the dialog with empty arguments. onViewCreated
 * attaches a GPS waiting child, a MapLocateFragment and a download progress child, reusing any
 * found by tag. The set button reads the map centre and hands its latitude and longitude to the
 * parent fragment or the activity, whichever implements PositionListener. It then closes the
 * dialog.
 */
package com.velbevik.view.fragment.map;

import android.app.Activity;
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
import com.velbevik.view.fragment.map.locate.MapLocateFragment;

import org.mapsforge.core.model.GeoPoint;

public class PositionFromMapDialog extends LocationFragment implements WaitingGPSFragment.PositionModeListener {

	/**
	 * Implemented by the receiver of the chosen point. The parent fragment is preferred over the
	 * activity.
	 */
	public interface PositionListener{
		void onPositionSelected(double latitude, double longitude);
	};
	
	/**
	 * The arguments are an empty Bundle, so getArguments() is non-null for this dialog and for the
	 * map child. No centre is passed in.
	 */
	public static void open(FragmentManager fm){
		DialogResultHelper.dismissByTag(fm, PositionFromMapDialog.class.toString());
		
		final PositionFromMapDialog dialog = new PositionFromMapDialog();

		dialog.setStyle(DialogFragment.STYLE_NORMAL,
				R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		dialog.setArguments(args);

		
		dialog.show(fm, PositionFromMapDialog.class.toString());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		
	}
	
	/**
	 * Unlike the other map dialogs, it inflates with attachToRoot false, so the view is returned
	 * unattached for the fragment to place.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.get_position_from_map_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PositionFromMapDialog.this.dismiss();				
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

		// MapLocateFragment is assigned as a MapViewFragment, which the set button relies on for
		// getCenterPoint.
		MapViewFragment mvf = (MapViewFragment) fragmentManager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if (mvf == null) {
			mvf = new MapLocateFragment();
			mvf.setArguments(getArguments());
		}
	
		if (!mvf.isAdded()) {
			trans.add(R.id.map_fragment_container, mvf, "CURRENT_FRAGMENT_MAP");
		}
		else {
			trans.show(mvf);
		}
		
		view.findViewById(R.id.setBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The map child is looked up again when the button is clicked, because the outer
				// mvf is reassigned and so cannot be captured here. This also picks up whatever
				// child is attached at that moment.
				final MapViewFragment mvf = (MapViewFragment) fragmentManager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
				if(mvf!=null){
					final org.mapsforge.a.a.a_2 p = mvf.getCenterPoint();
					// With no centre point nothing is reported and the dialog stays open.
					if(p!=null){
						final Fragment fr = getParentFragment();
						if(fr instanceof PositionListener){
							((PositionListener) fr).onPositionSelected(p.getLatitude(), p.getLongitude());
						}else{
							final Activity act = getActivity();
							if(act instanceof PositionListener){
								((PositionListener) act).onPositionSelected(p.getLatitude(), p.getLongitude());
							}
						}
						// The dialog closes once a centre point exists, even when neither the
						// parent nor the activity implements PositionListener.
						dismiss();
					}
				}
			}
		});
		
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
		
		
		// Only committed, without executePendingTransactions, so the children attach when the
		// fragment manager runs the transaction.
		trans.commit();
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
