/*
 * Shows a full-screen list of error categories a user can report for a point of interest.
 * loadItems builds the fixed rows, createListAdapter wraps a list in a ReportItemAdapter tied to
 * this dialog, and getResultCode supplies 84.
 */
package com.velbevik.view.fragment.dialog2;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.AsyncListDialogFragment;

import java.util.Arrays;
import java.util.List;

public class ReportPoiErrorDialog
  extends AsyncListDialogFragment
{
  public static void show(FragmentManager manager)
  {
    // An already shown report dialog is dismissed before the new one, and the empty arguments
    // bundle is set before show.
    dismissByTag(manager, ReportPoiErrorDialog.class.toString());
    ReportPoiErrorDialog dialog = new ReportPoiErrorDialog();
    dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    dialog.setArguments(new Bundle());
    dialog.show(manager, ReportPoiErrorDialog.class.toString());
  }
  
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // If the activity is gone, the selector and the analytics view log are both skipped.
    if (isActivityGone()) {
      return;
    }
    if (this.listView != null) {
      this.listView.setSelector(R.drawable._list_view_item_bkg_selector);
    }
    Analytics.logActivityView("ReportPoiError");
  }

  protected final ArrayAdapter createListAdapter(List list)
  {
    return new ReportItemAdapter(this, list, getActivity().getApplicationContext());
  }

  protected final List<MarkerInfo> loadItems()
  {
    // Each row pairs a marker string with a label and that label's string resource id, in a fixed
    // order of eight categories.
    return Arrays.asList(new MarkerInfo[] { new MarkerInfo("\"", 
      getString(R.string.Description), R.string.Description), new MarkerInfo("M", 
      getString(R.string.Location_on_Map), R.string.Location_on_Map), new MarkerInfo("Ò", 
      getString(R.string.Address___Contact), R.string.Address___Contact), new MarkerInfo("&", 
      getString(R.string.Opening_Hours), R.string.Opening_Hours), new MarkerInfo("j", 
      getString(R.string.Prices), R.string.Prices), new MarkerInfo("4", 
      getString(R.string.Transport), R.string.Transport), new MarkerInfo("Ë", 
      getString(R.string.Closed), R.string.Closed), new MarkerInfo("I", 
      getString(R.string.Others), R.string.Others) });
  }

  protected final int getResultCode()
  {
    return 84;
  }
}
