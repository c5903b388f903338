/*
 * Check-in browser whose back press, when the fragment does not accept it, checks off the main
 * thread whether the data manager has entries. It then opens the journal main screen when entries
 * exist, or the trip-loading screen when none do.
 */
package com.velbevik.view.browse;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.browse.GuideBrowserCheckInListFragment;

public class GuideBrowserCheckInListActivity extends BaseGuideBrowserListActivity {
  @Override
  protected final Fragment createFragment() {
    return new GuideBrowserCheckInListFragment();
  }

  @Override
  public final void handleBackButton() {
    // A true from onAccept means the fragment handled back itself, so no navigation starts.
    if (browserFragment != null && browserFragment.onAccept()) {
      return;
    }

    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        return checkInStatus();
      }

      @Override
      protected void onPostExecute(Boolean asyncResult) {
        super.onPostExecute(asyncResult);
        // The query may finish after the user has left, so navigation is skipped once the activity
        // is finishing.
        if (!isFinishing() && asyncResult != null) {
          if (asyncResult){
            // Trip exists
            AppNavigator.openJournalMain(GuideBrowserCheckInListActivity.this, true);
          } else {
            // No trip
            AppNavigator.openLoadTrip(GuideBrowserCheckInListActivity.this);
          }
        }
      }

      private Boolean checkInStatus(){
        // Starts at false and stays false if hasEntries throws, so a failure after logging leads
        // to the load-trip screen.
        Boolean status = false;
        try {
          status = getDataManager().hasEntries();
        } catch (Exception e){
          AppUtils.logException(e, false);
        }

        return status;
      }

    }.execute();
  }

  @Override
  protected final String getBrowseTag() {
    return "Browse-check-in";
  }
}
