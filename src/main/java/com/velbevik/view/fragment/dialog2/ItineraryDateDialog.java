/*
 * Lets the user pick start and end dates for the main trip in a dialog. onCreateView hosts a
 * TowDateFragment as a child and hands it, with the dialog, to the create button's listener.
 * onDatesReady then fills that child with the trip's saved days. createItinerary takes the same
 * dialog and child pair, writes the picked dates back to the main trip, saves it, refreshes its
 * days, reports the result and closes the dialog.
 */
package com.velbevik.view.fragment.dialog2;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Trip;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;

public class ItineraryDateDialog
  extends LocationFragment
  implements TowDateFragment.DatesReadyListener
{
	public static void show(FragmentManager manager)
	  {
	    // Any dialog already shown under this class tag is dismissed first, so repeated calls
	    // leave a single instance on screen.
	    DialogResultHelper.dismissByTag(manager, ItineraryDateDialog.class.toString());
	    ItineraryDateDialog dialog = new ItineraryDateDialog();
	    Bundle args = new Bundle();
	    args.putInt("facebook-session", 39);
	    dialog.setArguments(args);
	    dialog.show(manager, ItineraryDateDialog.class.toString());
	  }
  
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Analytics.logActivityView("Set date setting");
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.guide_html_set_itinerary_dialog, container);
    FragmentManager fragmentManager = getChildFragmentManager();
    // Looking the child up by tag reuses the date fragment that the child manager restores after
    // recreation, instead of adding a second one. The button listener must hold that same instance
    // to read its dates.
    Fragment existingFragment = fragmentManager.findFragmentByTag(TowDateFragment.class.toString());
    final TowDateFragment fragment;
    if (existingFragment == null)
    {
      fragment = new TowDateFragment();
      fragmentManager.beginTransaction().replace(R.id.tripDateFL, fragment, TowDateFragment.class.toString()).commit();
    }
    else
    {
      fragment = (TowDateFragment)existingFragment;
    }
    view.findViewById(R.id.createYourItineraryBtn).setOnClickListener(new CreateItineraryClickListener(this, fragment));
    return view;
  }
  
  public final boolean isReceiverEnabled()
  {
    return false;
  }
  
  public final void onDatesReady()
  {
	  
    Trip trip = Trip.getMainTrip(getDaoService());
    // The child can be absent because the commit that adds it runs asynchronously, and then the
    // trip's days are not shown.
    Fragment fragment = getChildFragmentManager().findFragmentByTag(TowDateFragment.class.toString());
    if (fragment != null) {
      ((TowDateFragment)fragment).showDates(trip.getStartDay(), trip.getEndDay(), true, getActivity().getApplicationContext());
    }
  }

  // Stores the dates picked in the date fragment on the main trip and closes the dialog
  static void createItinerary(ItineraryDateDialog dialog, TowDateFragment fragment)
  {
    // With no date fragment nothing is saved and the dialog stays open.
    if (fragment != null)
    {
      Analytics.logUserAction("create itinerary");
      Trip trip = Trip.getMainTrip(dialog.getDaoService());
      trip.setEndDate(CommonUtils.toDayDate(fragment.getEndDate()).getTime());
      trip.setStartDate(CommonUtils.toDayDate(fragment.getStartDate()).getTime());
      Trip.save(trip, true, true, dialog.getDaoService());
      // The trip is saved with its new dates before its days are refreshed by database id.
      Trip.refreshDays(trip.dbId, dialog.getDaoService());
      DialogResultHelper.notifyResult(dialog);
      dialog.dismiss();
    }
  }
  
  public final void onLocationResult(int mode, int requestCode, Location location) {}
}
