/*
 * Geofence browser whose unaccepted back press runs a background task. The task turns on the
 * display-all setting and marks every zsubject row as selected, then opens the guide activity
 * unless this activity is finishing.
 */
package com.velbevik.view.browse;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.browse.GeofenceBrowserListFragment;

public class GuideBrowserGeofenceListActivity extends BaseGuideBrowserListActivity {

  @Override
  protected final Fragment createFragment() {
    return new GeofenceBrowserListFragment();
  }

  @Override
  public final void handleBackButton() {
    if (browserFragment != null && browserFragment.onAccept()) {
      return;
    }

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        return updateSubjectSelection();
      }

      @Override
      protected void onPostExecute(Void asyncResult) {
        super.onPostExecute(asyncResult);
        // Checked because the activity can start finishing while the background update runs.
        if (!isFinishing()) {
          AppNavigator.startGuideActivity(GuideBrowserGeofenceListActivity.this);
        }
      }

      private Void updateSubjectSelection() {
        try {
          // Show all subjects and mark every subject as selected
          AppSettings prefs = AppSettings.getInstance(getApplicationContext());
          // Written before the SQL update; if this call throws, the update is skipped.
          prefs.setBoolean("DISPLAY_ALL_PARAM", true);

          MtripDao dao = MtripDao.getInstance(getApplicationContext());
          dao.execSql("update zsubject set ZISSELECTEDBYUSER=1");
        } catch (Exception e) {
        }
        // Exceptions are caught without logging, so onPostExecute still navigates after a failed
        // update.
        return null;
      }

    }.execute();
  }

    @Override
    protected final String getBrowseTag() {
        return "Browse-geofence";
    }
}
