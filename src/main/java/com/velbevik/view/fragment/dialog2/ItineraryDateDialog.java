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

/**
 * Dialog that asks for a start and end date and writes them to the main trip.
 */
public class ItineraryDateDialog
  extends LocationFragment
  implements TowDateFragment.DatesReadyListener
{
	public static void show(FragmentManager paramFragmentManager)
	  {
	    DialogResultHelper.dismissByTag(paramFragmentManager, ItineraryDateDialog.class.toString());
	    ItineraryDateDialog localFragment = new ItineraryDateDialog();
	    Bundle localBundle = new Bundle();
	    // The dialog is marked with code 39 under this argument key.
	    localBundle.putInt("facebook-session", 39);
	    localFragment.setArguments(localBundle);
	    localFragment.show(paramFragmentManager, ItineraryDateDialog.class.toString());
	  }
  
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    Analytics.logActivityView("Set date setting");
  }
  
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(R.layout.guide_html_set_itinerary_dialog, paramViewGroup);
    FragmentManager localFragmentManager = getChildFragmentManager();
    // After a re-creation the existing date fragment is reused, which keeps the dates already
    // chosen.
    Fragment localFragment = localFragmentManager.findFragmentByTag(TowDateFragment.class.toString());
    final TowDateFragment fragment;
    if (localFragment == null)
    {
      fragment = new TowDateFragment();
      localFragmentManager.beginTransaction().replace(R.id.tripDateFL, fragment, TowDateFragment.class.toString()).commit();
    }
    else
    {
      fragment = (TowDateFragment)localFragment;
    }
    localView.findViewById(R.id.createYourItineraryBtn).setOnClickListener(new CreateItineraryClickListener(this, fragment));
    return localView;
  }
  
  public final boolean isReceiverEnabled()
  {
    return false;
  }
  
  public final void onDatesReady()
  {
	  
    // Called once the date fragment is ready; it shows the main trip's current days, so the picker
    // opens with the stored dates.
    Trip localTrip = Trip.getMainTrip(getDaoService());
    Fragment localFragment = getChildFragmentManager().findFragmentByTag(TowDateFragment.class.toString());
    if (localFragment != null) {
      ((TowDateFragment)localFragment).showDates(localTrip.getStartDay(), localTrip.getEndDay(), true, getActivity().getApplicationContext());
    }
  }

  // Stores the dates picked in the date fragment on the main trip and closes the dialog
  static void createItinerary(ItineraryDateDialog dialog, TowDateFragment fragment)
  {
    if (fragment != null)
    {
      Analytics.logUserAction("create itinerary");
      Trip localTrip = Trip.getMainTrip(dialog.getDaoService());
      // Both dates are rounded to whole days before saving; the day list is rebuilt afterwards so
      // it matches the new range.
      localTrip.setEndDate(CommonUtils.toDayDate(fragment.getEndDate()).getTime());
      localTrip.setStartDate(CommonUtils.toDayDate(fragment.getStartDate()).getTime());
      Trip.save(localTrip, true, true, dialog.getDaoService());
      Trip.refreshDays(localTrip.dbId, dialog.getDaoService());
      // The result is reported before dismissing, while the dialog is still attached.
      DialogResultHelper.notifyResult(dialog);
      dialog.dismiss();
    }
  }
  
  public final void onLocationResult(int paramInt1, int paramInt2, Location paramLocation) {}
}
